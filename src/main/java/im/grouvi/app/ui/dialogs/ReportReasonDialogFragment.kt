/*
 * Shows the report reasons as a single-choice list and keeps the chosen index across recreation.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import im.grouvi.app.R
import im.grouvi.app.entity.Reasons

/** Asks why a user is reported; Report stays disabled until a reason is picked, then the activity (a Listener) gets its key. */
class ReportReasonDialogFragment : DialogFragment() {
    interface Listener {
        fun onReportWithReason(reasonKey: String)
    }

    private var checked = -1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The keys and values of one map iterate in the same order, so the label at index i
        // belongs to keys[i].
        val keys = Reasons.reportReasons.keys.toList()
        // -1 means nothing is picked. A restored index re-checks that item, and the show listener
        // re-enables Report for it.
        checked = savedInstanceState?.getInt(KEY_CHECKED) ?: -1
        // Picking an item enables Report directly. An activity that does not implement Listener
        // gets nothing when Report is pressed.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.profile_report_reason_title)
            .setSingleChoiceItems(Reasons.reportReasons.values.map { getString(it) }.toTypedArray(), checked) { d, which ->
                checked = which
                (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
            }
            .setPositiveButton(R.string.profile_report) { _, _ -> (activity as? Listener)?.onReportWithReason(keys[checked]) }
            .setNegativeButton(R.string.alert_cancel, null)
            .create()
        // getButton returns null before the dialog is shown, so the starting enabled state is set
        // here.
        dialog.setOnShowListener { dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = checked >= 0 }
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CHECKED, checked)
    }

    companion object {
        private const val KEY_CHECKED = "checked"
    }
}
