/*
 * Draws a progress arc that starts at twelve o'clock and sweeps clockwise. The three setters
 * behave the same: each clamps the value and asks the owner to redraw only the ring's box.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import im.grouvi.app.Theme

/** The ring around a media button that fills with a download, upload or conversion (0 to 1). */
class CircularProgress(private val invalidater: Invalidater) {
    /** What redraws the ring's area (a View has this already). */
    interface Invalidater {
        fun invalidate(left: Int, top: Int, right: Int, bottom: Int)
    }

    private val rect = RectF()
    private var progress = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = Theme.PROGRESS_BAR_WIDTH.toFloat()
        color = Theme.COLOR_PROGRESS
    }

    /**
     * Until this is called the rectangle is empty, so set invalidates only a small box at the
     * origin.
     */
    fun setBounds(centerX: Int, centerY: Int) {
        val r = Theme.PROGRESS_RADIUS_MEDIA_BUTTON.toFloat()
        rect.set(centerX - r, centerY - r, centerX + r, centerY + r)
    }

    fun setDownloadingProgress(progress: Float) = set(progress)

    fun setUploadingProgress(progress: Float) = set(progress)

    fun setConvertingProgress(progress: Float) = set(progress)

    private fun set(value: Float) {
        // A value outside 0 to 1, such as 1.3 or -0.2, is drawn as a full or an empty ring.
        progress = value.coerceIn(0f, 1f)
        invalidater.invalidate(rect.left.toInt() - 1, rect.top.toInt() - 1, rect.right.toInt() + 1, rect.bottom.toInt() + 1)
    }

    fun draw(canvas: Canvas) {
        // For example, 0.25 sweeps 90 degrees, from twelve to three o'clock.
        canvas.drawArc(rect, -90f, 360f * progress, false, paint)
    }
}
