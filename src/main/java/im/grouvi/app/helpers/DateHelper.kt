package im.grouvi.app.helpers

import android.text.format.DateUtils
import im.grouvi.app.App
import im.grouvi.app.R
import java.util.Date

object DateHelper {
    /** "last seen" with the time today, "yesterday" or the date before. */
    fun getFormattedDateForLastSeen(date: Date): String {
        val time = DateUtils.getRelativeDateTimeString(App.context, date.time, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
        return App.s(R.string.user_last_seen, time)
    }

    /** The date with its year, e.g. "March 5, 2024". */
    fun getFormattedDateWithYear(date: Date): String =
        DateUtils.formatDateTime(App.context, date.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
    fun withinFiveMinutes(date: Date, other: Date) = Math.abs(date.time - other.time) < 5 * DateUtils.MINUTE_IN_MILLIS

    fun isSameDay(date: Date, other: Date): Boolean {
        val format = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
        return format.format(date) == format.format(other)
    }
}
