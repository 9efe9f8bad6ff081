/*
 * Base for full-screen media pages built on a zoomable drawee view. onCreateView inflates the
 * shared layout, binds the drawee, progress and action views, and attaches the tap gestures. It
 * then calls the subclass's setInitialElements and loadImageToDrawee in that order, so both hooks
 * can already use every bound view. A double tap zooms in or out around the tapped point, and a
 * confirmed single tap is handed to the hosting activity.
 */
package im.grouvi.app.ui.fragments

import android.graphics.PointF
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.rey.material.widget.ProgressView

import im.grouvi.app.R
import im.grouvi.app.ui.activities.BaseMediaViewActivity
import im.grouvi.app.ui.extensions.fresco.zoomable.AnimatedZoomableController
import im.grouvi.app.ui.extensions.fresco.zoomable.ZoomableDraweeView

abstract class BaseMediaViewFragment : Fragment() {

    /**
     * Set in onCreateView, so subclasses must not touch it earlier, such as in onCreate.
     */
    protected lateinit var draweeView: ZoomableDraweeView
    protected var progressView: ProgressView? = null
    protected var actionButton: ImageView? = null

    protected abstract fun setInitialElements()
    protected abstract fun loadImageToDrawee()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_media_view, container, false)
        draweeView = view.findViewById(R.id.drawee_view)
        progressView = view.findViewById(R.id.progress_view)
        actionButton = view.findViewById(R.id.action_button)

        setTapListener(draweeView)

        setInitialElements()

        loadImageToDrawee()

        return view
    }

    /**
     * The listener captures the drawee's zoomable controller to map taps and drive the zoom.
     */
    private fun setTapListener(mDraweeView: ZoomableDraweeView) {
        val zoomableController = mDraweeView.zoomableController
        val tapListener = object : GestureDetector.SimpleOnGestureListener() {
            private val mDoubleTapViewPoint = PointF()
            private val mDoubleTapImagePoint = PointF()

            // Double tap toggles between 2x zoom and the original scale around the tapped point
            override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                val viewTapPoint = PointF(e.x, e.y)
                // Mapping the tap into image coordinates lets the zoom keep the same spot of the
                // image under the finger.
                val imageTapPoint = zoomableController.mapViewToImage(viewTapPoint)
                // Every action of the double-tap sequence is consumed, and the zoom runs only when
                // the finger lifts.
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mDoubleTapViewPoint.set(viewTapPoint)
                        mDoubleTapImagePoint.set(imageTapPoint)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // At scale 1.0 a double tap zooms to 2x over 300 ms; after a pinch to 2.4
                        // it returns to 1x, since 2.4 is not below 1.5.
                        if (zoomableController.scaleFactor < 1.5f)
                            zoomableController.zoomToPoint(2f, imageTapPoint, viewTapPoint, AnimatedZoomableController.LIMIT_ALL, 300, null)
                         else zoomableController.zoomToPoint(1f, imageTapPoint, viewTapPoint, AnimatedZoomableController.LIMIT_ALL, 300, null)
                        return true
                    }
                    else -> return true
                }
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // A tap arriving after the fragment is removed does nothing, and only a
                // BaseMediaViewActivity host is notified.
                if (isAdded) {
                    (activity as? BaseMediaViewActivity)?.onSingleTapConfirmed()
                }
                return super.onSingleTapConfirmed(e)
            }
        }
        mDraweeView.setTapListener(tapListener)
    }
}
