package im.grouvi.app.entity

import im.grouvi.app.App
import im.grouvi.app.R

object Reasons {
    /** The reasons a report can give: each key with its description. */
    val reportReasons = linkedMapOf(
        "spam" to R.string.entity_report_reason_spam,
        "abuse" to R.string.entity_report_reason_abuse,
        "violence" to R.string.entity_report_reason_violence,
        "pornography" to R.string.entity_report_reason_pornography,
        "other" to R.string.entity_report_reason_other
    )

    /** An unknown reason key is shown as it is. */
    fun getReportReasonDescription(reason: String): String = reportReasons[reason]?.let { App.s(it) } ?: reason
}
