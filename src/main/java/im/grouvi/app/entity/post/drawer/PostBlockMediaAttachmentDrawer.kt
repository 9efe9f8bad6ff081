/*
 * Sizes and draws the parts shared by image and video attachment blocks: the media scaled to fit
 * the screen width, with an optional centered caption beneath it. initDimensions computes the
 * scaled size and centering margin and adds the media height to contentHeight. prepareLayouts
 * builds the caption layout and adds its height. Subclasses draw the media, then call drawCaption.
 */
package im.grouvi.app.entity.post.drawer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.helpers.LayoutHelper

abstract class PostBlockMediaAttachmentDrawer(postBlock: PostBlockAttachment) : PostBlockAttachmentDrawer(postBlock) {
    private var captionTextSize: Float = 14f

    private var captionHorizontalMarginPixels: Int = LayoutHelper.dp(16f)
    private var captionVerticalMarginPixels: Int = LayoutHelper.dp(8f)
    private var captionLayoutWidthPixels: Int = 0

    private var captionTextLayout: StaticLayout? = null

    var width: Int = 0
    var height: Int = 0

    protected abstract val mediaWidth: Float
    protected abstract val mediaHeight: Float

    /**
     * Always sans-serif normal; the empty setter discards the typeface the factory assigns.
     */
    override var typeface: Typeface
        get() = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        set(value) {}

    /**
     * Builds a new paint on every read, sized from the caption size plus the reader's
     * textSizeIncrement, passed through LayoutHelper.sp.
     */
    private val captionTextPaint: TextPaint
        get() = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            linkColor = App.c(R.color.blue)
            textSize = LayoutHelper.sp(captionTextSize + textSizeIncrement)
            color = Theme.COLOR_IMAGE_CAPTION
            typeface = this@PostBlockMediaAttachmentDrawer.typeface
        }

    override fun initDimensions() {
        super.initDimensions()

        val mediaWidth = LayoutHelper.dp(this@PostBlockMediaAttachmentDrawer.mediaWidth)
        val mediaHeight = LayoutHelper.dp(this@PostBlockMediaAttachmentDrawer.mediaHeight)
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val imageWidthPixels = if (mediaWidth > screenWidth) screenWidth else mediaWidth
        // Height is scaled by the same ratio as width, using integer math. For example, 1200x800
        // on a 1080 wide screen gives 1080x720. A zero width yields zero height instead of a
        // division by zero.
        val imageHeightPixels = if (mediaWidth == 0) 0 else mediaHeight * imageWidthPixels / mediaWidth
        width = imageWidthPixels
        height = imageHeightPixels
        contentHeight += height

        // проверка на ситуации, когда ширина изображения меньше ширины экрана (в этом случае не будет занято все пространство экрана)
        horizontalMarginPixels =
            if (imageWidthPixels < screenWidth)
                (screenWidth - imageWidthPixels) / 2
            else
                0
        // The caption spans the full screen width minus its margin on both sides, whatever the
        // image width.
        captionLayoutWidthPixels = screenWidth - 2 * captionHorizontalMarginPixels
    }

    /**
     * Uses captionLayoutWidthPixels from initDimensions. An empty or null caption leaves
     * captionTextLayout null and contentHeight unchanged.
     */
    override fun prepareLayouts() {
        if (!TextUtils.isEmpty(caption)) {
            captionTextLayout = StaticLayout(
                caption,
                captionTextPaint,
                captionLayoutWidthPixels,
                Layout.Alignment.ALIGN_CENTER,
                1.0f,
                0.0f,
                false
            )
            contentHeight += (captionTextLayout?.height ?: 0) + captionVerticalMarginPixels
        }
    }

    /**
     * Places the caption at the media height plus the vertical margin, matching the height added
     * in prepareLayouts. When there is no caption layout, nothing is drawn.
     */
    protected fun drawCaption(canvas: Canvas) {
        canvas.save()
        canvas.translate(
            captionHorizontalMarginPixels.toFloat(),
            height + captionVerticalMarginPixels.toFloat()
        )
        captionTextLayout?.draw(canvas)
        canvas.restore()
    }
}
