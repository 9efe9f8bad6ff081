/*
 * Wraps a screen's content in a ViewDragHelper with left-edge tracking on. The child follows the
 * finger horizontally between 0 and the layout width, and on release settles at one edge or the
 * other. computeScroll drives that settle. The listener hears when dragging starts and ends and
 * receives two progress fractions.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.v4.widget.ViewDragHelper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * Holds a screen's content and lets it be dragged to the right from the left edge; released past
 * half the width, the activity finishes.
 */
class SwipeBackLayout(context: Context) : FrameLayout(context) {

    interface SwipeBackListener {
        fun onViewPositionChanged(fractionScreen: Float, fractionAnchor: Float)
        fun onDraggingStarted()
        fun onDraggingFinished()
    }

    private var listener: SwipeBackListener? = null

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = true

        // Keeps the child between its resting place and one full width to the right.
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) = left.coerceIn(0, width)

        override fun getViewHorizontalDragRange(child: View) = width

        override fun onViewDragStateChanged(state: Int) {
            when (state) {
                ViewDragHelper.STATE_DRAGGING -> listener?.onDraggingStarted()
                ViewDragHelper.STATE_IDLE -> {
                    listener?.onDraggingFinished()
                    // Only a child that settled fully to the right closes the activity; settling
                    // back to 0 just ends the drag.
                    if (getChildAt(0)?.left == width) (context as? android.app.Activity)?.finish()
                }
            }
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            val fraction = left.toFloat() / width
            // The second fraction reaches 1 at half the width: at left = 300 of 1080 the screen
            // fraction is 0.28 and the anchor fraction 0.56.
            listener?.onViewPositionChanged(fraction, (fraction * 2).coerceAtMost(1f))
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // Past half the width the child slides off to the right, otherwise back to 0.
            dragHelper.settleCapturedViewAt(if (releasedChild.left > width / 2) width else 0, 0)
            invalidate()
        }
    }).apply { setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT) }

    fun setOnSwipeBackListener(listener: SwipeBackListener) {
        this.listener = listener
    }

    fun isDragging() = dragHelper.viewDragState == ViewDragHelper.STATE_DRAGGING

    override fun onInterceptTouchEvent(ev: MotionEvent) = dragHelper.shouldInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) invalidate()
    }
}
