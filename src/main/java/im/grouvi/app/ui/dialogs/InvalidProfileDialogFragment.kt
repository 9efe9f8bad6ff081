package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import im.grouvi.app.R

/** Tells why a profile can't be shown (the message); OK closes the screen that was to show it. */
class InvalidProfileDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.invalid_profile_title)
            .setMessage(arguments?.getString(KEY_MESSAGE))
            .setPositiveButton(R.string.alert_ok) { _, _ -> activity?.finish() }
            .create()
    }

    companion object {
        private const val KEY_MESSAGE = "message"

        fun newInstance(message: String) = InvalidProfileDialogFragment().apply { arguments = Bundle().apply { putString(KEY_MESSAGE, message) } }
    }
}
