/*
 * Draws Fresco's loading progress as an arc around the centre of the bounds. The arc starts at the
 * top and sweeps clockwise in proportion to the drawable level.
 */
package im.grouvi.app.ui.extensions.fresco.progressbar

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

import im.grouvi.app.Theme

/** Fresco's progress image: a ring in the middle that fills as the level goes to 10000. */
class CircleProgressBarDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = Theme.PROGRESS_BAR_WIDTH.toFloat()
        color = Theme.COLOR_PROGRESS
    }

    /**
     * Returning true tells the framework that the level change altered the drawing.
     */
    override fun onLevelChange(level: Int) = true.also { invalidateSelf() }

    override fun draw(canvas: Canvas) {
        val r = Theme.PROGRESS_RADIUS_MEDIA_BUTTON.toFloat()
        val x = bounds.exactCenterX()
        val y = bounds.exactCenterY()
        // Level 2500 gives a 90-degree sweep, a quarter ring; -90 starts the arc at twelve
        // o'clock.
        canvas.drawArc(RectF(x - r, y - r, x + r, y + r), -90f, 360f * level / 10000, false, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
