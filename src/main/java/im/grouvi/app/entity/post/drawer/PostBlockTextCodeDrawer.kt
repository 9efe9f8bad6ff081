/*
 * Draws a code text block as monospace text inside a filled, outlined rounded box. initDimensions
 * narrows the text width and grows contentHeight by the padding. The start position getters shift
 * the text by the same padding, and draw paints a box as tall as contentHeight before drawing the
 * text inside it.
 */
package im.grouvi.app.entity.post.drawer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

import im.grouvi.app.Theme
import im.grouvi.app.entity.post.PostBlockTextCode
import im.grouvi.app.helpers.LayoutHelper

class PostBlockTextCodeDrawer(postBlock: PostBlockTextCode) : PostBlockTextDrawer(postBlock) {
    override var textSize = 16
    override val postBlock: PostBlockTextCode
        get() = super.postBlock as PostBlockTextCode

    private var paddingHorizontalPixels: Int = LayoutHelper.dp(10f)
    private var paddingTopPixels: Int = LayoutHelper.dp(8f)
    private var paddingBottomPixels: Int = LayoutHelper.dp(24f)

    /**
     * Always monospace; the setter ignores the factory's typeface.
     */
    override var typeface: Typeface
        get() = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        set(value) {}

    override val textLayoutStartPositionX: Float
        get() = super.textLayoutStartPositionX + paddingHorizontalPixels

    override val textLayoutStartPositionY: Float
        get() = super.textLayoutStartPositionY + paddingTopPixels

    /**
     * The box is drawn at yPosition inside save/restore. The text is then drawn after translating
     * to the padded start position.
     */
    override fun draw(canvas: Canvas) {
        val boxWidth: Float = (Resources.getSystem().displayMetrics.widthPixels - 2f * horizontalMarginPixels)
        val boxHeight: Float = contentHeight.toFloat()

        val rect = RectF(0f, 0f, boxWidth, boxHeight)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.strokeWidth = 1f

        canvas.save()
        canvas.translate(horizontalMarginPixels.toFloat(), yPosition)

        paint.color = Theme.COLOR_CODE_TEXT_BACKGROUND
        paint.style = Paint.Style.FILL
        // The box is filled first, then given a one pixel dark gray outline on the same rect, so
        // the border stays on top of the fill.
        canvas.drawRoundRect(rect, 10f, 10f, paint)

        paint.color = Color.DKGRAY
        paint.style = Paint.Style.STROKE
        canvas.drawRoundRect(rect, 10f, 10f, paint)
        canvas.restore()

        canvas.translate(textLayoutStartPositionX, textLayoutStartPositionY)
        drawTextLayout(canvas)
    }

    override fun initDimensions() {
        super.initDimensions()
        // For example, where dp(10f) is 30 pixels, the text is 60 pixels narrower. The box grows
        // by the top plus bottom padding, which leaves more space below the text than above it.
        textLayoutWidthPixels -= 2 * paddingHorizontalPixels
        contentHeight += paddingTopPixels + paddingBottomPixels
    }
}
