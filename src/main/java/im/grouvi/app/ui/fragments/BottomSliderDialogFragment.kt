package im.grouvi.app.ui.fragments

import android.support.v4.app.DialogFragment
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * A sheet at the bottom of the screen that follows the finger down and closes when dragged down by
 * more than a third of its height; let go earlier, it slides back.
 */
abstract class BottomSliderDialogFragment : DialogFragment() {
    abstract val containerView: ViewGroup

    private var startY = 0f

    /** Feeds a touch on the sheet to the slider; true once the drag has closed the sheet (the gesture is then used up). */
    fun processOnTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = event.rawY
            MotionEvent.ACTION_MOVE -> {
                containerView.translationY = Math.max(0f, event.rawY - startY)
                if (containerView.translationY > containerView.height / 3f) {
                    dismiss()
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> containerView.animate().translationY(0f)
        }
        return false
    }
}
