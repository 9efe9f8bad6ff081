/*
 * Shows the log lines collected in LogHelper as one text. The text is read once, when the screen
 * is created, and is not refreshed while it stays open.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.core.LogHelper

/** The app's latest log lines, for developers on non-release builds. */
class DevLogsActivity : ToolbarActivity() {

    override val layoutResourceId: Int = R.layout.activity_dev_logs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_dev_logs)
        // The list's lock is held while joining, so code that locks the same list cannot change it
        // in the middle of the join.
        findViewById<TextView>(R.id.dev_logs_text_view).text = synchronized(LogHelper.lines) { LogHelper.lines.joinToString("\n") }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, DevLogsActivity::class.java))
        }
    }
}
