package im.grouvi.app.ui.extensions.fresco.zoomable

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.view.View

/**
 * The zoom and pan of a view's image as a matrix from image points (the view's own, unzoomed) to
 * view points; zooming is animated. Limits keep the image from 1x to maxScale and over the view.
 */
class AnimatedZoomableController(private val view: View) {
    val transform = Matrix()
    private val viewBounds = RectF()
    private val values = FloatArray(9)

    val scaleFactor: Float get() = values.also { transform.getValues(it) }[Matrix.MSCALE_X]

    fun setViewBounds(width: Int, height: Int) = viewBounds.set(0f, 0f, width.toFloat(), height.toFloat())

    fun mapViewToImage(viewPoint: PointF): PointF {
        val point = floatArrayOf(viewPoint.x, viewPoint.y)
        Matrix().also { transform.invert(it) }.mapPoints(point)
        return PointF(point[0], point[1])
    }

    /** Scales to scale with imagePoint under viewPoint, within the limits that limitFlags name. */
    fun zoomToPoint(scale: Float, imagePoint: PointF, viewPoint: PointF, limitFlags: Int, durationMs: Long, onAnimationComplete: Runnable?) {
        val target = Matrix().apply {
            setScale(scale, scale)
            postTranslate(viewPoint.x - imagePoint.x * scale, viewPoint.y - imagePoint.y * scale)
        }
        limit(target, limitFlags)
        val from = FloatArray(9).also { transform.getValues(it) }
        val to = FloatArray(9).also { target.getValues(it) }
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            addUpdateListener { a ->
                val f = a.animatedValue as Float
                transform.setValues(FloatArray(9) { from[it] + (to[it] - from[it]) * f })
                view.invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onAnimationComplete?.run()
                }
            })
            start()
        }
    }

    /** A pinch: scales by factor around the focus. */
    fun scaleBy(factor: Float, focusX: Float, focusY: Float) {
        transform.postScale(factor, factor, focusX, focusY)
        limit(transform, LIMIT_ALL)
        view.invalidate()
    }

    /** A drag of the zoomed image. */
    fun translateBy(dx: Float, dy: Float) {
        transform.postTranslate(dx, dy)
        limit(transform, LIMIT_ALL)
        view.invalidate()
    }

    private fun limit(matrix: Matrix, flags: Int) {
        if (flags and LIMIT_SCALE != 0) {
            val scale = values.also { matrix.getValues(it) }[Matrix.MSCALE_X]
            val limited = scale.coerceIn(1f, maxScale)
            if (limited != scale) matrix.postScale(limited / scale, limited / scale, viewBounds.centerX(), viewBounds.centerY())
        }
        val image = RectF(viewBounds).also { matrix.mapRect(it) }
        val dx = if (flags and LIMIT_TRANSLATION_X == 0) 0f else offset(image.left, image.right, viewBounds.right)
        val dy = if (flags and LIMIT_TRANSLATION_Y == 0) 0f else offset(image.top, image.bottom, viewBounds.bottom)
        matrix.postTranslate(dx, dy)
    }

    /** How far to move an image edge pair so that it covers 0..size, or is centred when smaller. */
    private fun offset(start: Float, end: Float, size: Float) = when {
        end - start <= size -> (size - (end - start)) / 2 - start
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }

    companion object {
        const val LIMIT_TRANSLATION_X = 1
        const val LIMIT_TRANSLATION_Y = 2
        const val LIMIT_SCALE = 4
        const val LIMIT_ALL = 7
        const val maxScale = 4f
    }
}
