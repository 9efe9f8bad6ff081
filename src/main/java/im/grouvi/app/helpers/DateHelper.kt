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

    /** The time for today, the weekday within a week, else the date. */
    fun getFormattedShortDateForChannelItem(date: Date): String = when {
        DateUtils.isToday(date.time) -> DateUtils.formatDateTime(App.context, date.time, DateUtils.FORMAT_SHOW_TIME)
        System.currentTimeMillis() - date.time < DateUtils.WEEK_IN_MILLIS -> DateUtils.formatDateTime(App.context, date.time, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY)
        else -> DateUtils.formatDateTime(App.context, date.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE)
    }
}
