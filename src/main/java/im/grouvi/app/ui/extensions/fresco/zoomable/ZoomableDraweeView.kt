/*
 * A Fresco DraweeView that draws its image through AnimatedZoomableController's matrix. A pinch
 * scales the image, a drag moves it only while it is zoomed past 1x, and single and double taps go
 * to an optional tap listener. Every touch is fed to both detectors. The controller's view bounds
 * follow the view's size, so its limits match what is on screen.
 */
package im.grouvi.app.ui.extensions.fresco.zoomable

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeView

/** A drawee whose image zooms with a pinch and pans with a drag when zoomed; taps go to the tap listener. */
class ZoomableDraweeView(context: Context, attrs: AttributeSet? = null) : DraweeView<GenericDraweeHierarchy>(context, attrs) {
    val zoomableController = AnimatedZoomableController(this)
    private var tapListener: GestureDetector.SimpleOnGestureListener? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event lets the detector deliver the later scroll and tap callbacks.
        override fun onDown(e: MotionEvent) = true
        // Consumes the double tap here; the listener hears of it only through onDoubleTapEvent.
        override fun onDoubleTap(e: MotionEvent) = true
        override fun onDoubleTapEvent(e: MotionEvent) = tapListener?.onDoubleTapEvent(e) ?: false
        override fun onSingleTapConfirmed(e: MotionEvent) = tapListener?.onSingleTapConfirmed(e) ?: false
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // GestureDetector distances run opposite to the finger's motion, so they are negated;
            // at 1x a drag does nothing.
            if (zoomableController.scaleFactor > 1f) zoomableController.translateBy(-distanceX, -distanceY)
            return true
        }
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomableController.scaleBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    init {
        hierarchy = GenericDraweeHierarchyBuilder(resources).build()
    }

    fun setTapListener(listener: GestureDetector.SimpleOnGestureListener) {
        tapListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        zoomableController.setViewBounds(w, h)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val count = canvas.save()
        // The matrix is applied to the canvas before the drawee draws, so the image zooms without
        // its bounds changing.
        canvas.concat(zoomableController.transform)
        super.onDraw(canvas)
        canvas.restoreToCount(count)
    }
}
