/*
 * Shows actions made at run time as a dialog anchored to the bottom of the screen. show() creates
 * the fragment and gives it the actions and listener. onCreateDialog wraps the lazily built list
 * of rows in an AlertDialog. Each row reports its action and then dismisses the sheet, which also
 * closes whenever the fragment pauses.
 */
package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.entity.DynamicAction

/** A bottom sheet with one row per action made at run time; a tap reports the action and closes the sheet. */
class BottomDynamicContextMenuFragment : BottomSliderDialogFragment() {

    interface ActionChosenListener {
        fun onActionChosen(action: DynamicAction)
    }

    var actions: List<DynamicAction> = ArrayList()
    var listener: ActionChosenListener? = null

    /**
     * Built on first use, so the actions must be set before the dialog is created; later changes
     * to the list are not shown.
     */
    override val containerView: ViewGroup by lazy {
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.white)
            // 16dp converted to pixels; at density 2 that is 32.
            val pad = (16 * resources.displayMetrics.density).toInt()
            actions.forEach { action ->
                addView(TextView(context).apply {
                    text = action.title
                    textSize = 16f
                    setPadding(pad, pad, pad, pad)
                    setOnClickListener {
                        listener?.onActionChosen(action)
                        dismiss()
                    }
                })
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(activity!!, R.style.BottomDialog).setView(containerView).create()
        dialog.window?.setGravity(Gravity.BOTTOM)
        return dialog
    }

    // Opened again on return it would act on a stale item.
    override fun onPause() {
        super.onPause()
        dismissAllowingStateLoss()
    }

    companion object {
        fun show(actions: List<DynamicAction>, activity: AppCompatActivity, listener: ActionChosenListener) {
            val fragment = BottomDynamicContextMenuFragment()
            fragment.actions = actions
            fragment.listener = listener
            // Actions and listener live only in fields, so a recreated fragment starts with an
            // empty list and no listener.
            activity.supportFragmentManager.beginTransaction().add(fragment, "bottom_dynamic_context_menu").commitAllowingStateLoss()
        }
    }
}
