/*
 * Binds one report row: child views are found once when the holder is built, and each bind fills
 * in the reporter's name and avatar, a date-and-reason line, and a click handler that reports the
 * holder's adapter position.
 */
package im.grouvi.app.modules.settings.showReports

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.Reasons
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.extensions.UserAvatarView

class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val itemWrapper: View = itemView.findViewById(R.id.item_wrapper)
    private val reporterName: TextView = itemView.findViewById(R.id.reporter_name)
    private val avatarImageView: UserAvatarView = itemView.findViewById(R.id.reporter_avatar)
    private val reportInfo: TextView = itemView.findViewById(R.id.report_info)

    companion object {
        const val layoutResourceId = R.layout.report_view_holder
    }

    fun bindForManagement(
            reportItem: ShowReportsModule.ReportItem,
            onClick: ((position: Int) -> Unit)? = null
    ) {
        reporterName.text = reportItem.reporter.fullName

        val reporter = reportItem.reporter
        reporterName.text = reporter.fullName
        avatarImageView.loadItem(reporter.avatarThumb, reporter.fullName, ColorHelper.colorForId(reporter.id))

        // Each bind replaces the listener, so a recycled holder only ever calls the callback from
        // its latest bind.
        itemWrapper.setOnClickListener {
            // adapterPosition is NO_POSITION while the holder is detached or awaiting layout, so
            // such clicks are dropped instead of passing an invalid index.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // The position is read when the click happens, not at bind time, so it follows
                // moved items; a null onClick makes clicks do nothing.
                onClick?.invoke(adapterPosition)
            }
        }
        reportInfo.text = DateHelper.getFormattedDateWithYear(reportItem.updatedAt) + " - " + Reasons.getReportReasonDescription(reportItem.reason)
    }
}
