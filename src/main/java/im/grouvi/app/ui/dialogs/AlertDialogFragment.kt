/*
 * Builds a one-button message dialog. Its text is kept in the fragment arguments, so it survives
 * the fragment being recreated.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import im.grouvi.app.App
import im.grouvi.app.R

/** A message with an OK button. */
class AlertDialogFragment : DialogFragment() {
    /**
     * Empty when no arguments or no message were set.
     */
    val message: String get() = arguments?.getString(KEY_MESSAGE) ?: ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setMessage(message).setPositiveButton(R.string.alert_ok, null).create()

    companion object {
        private const val KEY_MESSAGE = "message"

        // Resolves the string resource once, when the fragment is created, through App.s.
        fun newAlertMessage(@StringRes message: Int) = newAlertMessage(App.s(message))

        fun newAlertMessage(message: String) = AlertDialogFragment().apply { arguments = Bundle().apply { putString(KEY_MESSAGE, message) } }
    }
}
