/*
 * Both log and e end in add, which prints the entry under a tag and appends a timestamped copy to
 * lines while holding that list's lock.
 */
package im.grouvi.app.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes to the system log and keeps the latest lines in memory for the developer log screen.
 */
object LogHelper {
    private const val MAX_LINES = 500
    val lines = ArrayList<String>()

    fun log(source: Any, vararg parts: Any?) = add(Log.DEBUG, source, parts.joinToString(" "))

    fun e(source: Any, message: String, throwable: Throwable? = null) =
        add(Log.ERROR, source, message + (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""))

    fun e(throwable: Throwable) = e(throwable.javaClass, throwable.toString(), throwable)

    private fun add(priority: Int, source: Any, message: String) {
        // A Class passed as source names itself, as e(throwable) passes one; any other object is
        // tagged by its own class.
        val tag = (source as? Class<*> ?: source.javaClass).simpleName
        Log.println(priority, tag, message)
        synchronized(lines) {
            lines.add(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " " + tag + ": " + message)
            // One line goes in per call, so at most one is dropped: the 501st entry pushes out the
            // oldest.
            if (lines.size > MAX_LINES) lines.removeAt(0)
        }
    }
}
