package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.widget.ProgressBar

/** A spinner over the screen that the user can't dismiss while work is running. */
class ProgressDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return Dialog(requireContext()).apply {
            setContentView(ProgressBar(context))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    companion object {
        /** Shows the spinner under the tag, or takes it away. */
        fun toggle(fragmentManager: FragmentManager, tag: String, show: Boolean) {
            val shown = fragmentManager.findFragmentByTag(tag) as? DialogFragment
            if (!show) shown?.dismissAllowingStateLoss()
            else if (shown == null) fragmentManager.beginTransaction().add(ProgressDialogFragment(), tag).commitNowAllowingStateLoss()
        }
    }
}
