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

    /** E.g. "5 minutes ago", "yesterday". */
    fun getRelativeDate(date: Date): String = DateUtils.getRelativeTimeSpanString(date.time).toString()

    /** A length in seconds as mm:ss or h:mm:ss, e.g. 95 as "01:35". */
    fun getDurationString(seconds: Int): String = DateUtils.formatElapsedTime(seconds.toLong())

    /** The time for today, the weekday within a week, else the date. */
    fun getFormattedShortDateForChannelItem(date: Date): String = when {
        DateUtils.isToday(date.time) -> DateUtils.formatDateTime(App.context, date.time, DateUtils.FORMAT_SHOW_TIME)
        System.currentTimeMillis() - date.time < DateUtils.WEEK_IN_MILLIS ->
            DateUtils.formatDateTime(App.context, date.time, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY)
        else -> DateUtils.formatDateTime(App.context, date.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE)
    }

    /** When a ban ends, e.g. "until March 5, 14:00". */
    fun getPeriod(date: Date): String =
        App.s(R.string.date_until, DateUtils.formatDateTime(App.context, date.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))

    fun withinFiveMinutes(date: Date, other: Date) = Math.abs(date.time - other.time) < 5 * DateUtils.MINUTE_IN_MILLIS

    fun isSameDay(date: Date, other: Date): Boolean {
        val format = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
        return format.format(date) == format.format(other)
    }
}
