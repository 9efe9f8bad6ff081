/*
 * Draws a video preview block: the preview drawable fills the block's width and height, shifted
 * right by the horizontal margin, with a round media button and a play icon centred on it. The
 * caption is drawn after the canvas is restored, so the margin shift does not apply to it.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Canvas
import android.graphics.drawable.Drawable

import im.grouvi.app.Theme
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.helpers.LayoutHelper

/** A video's picture with a play button, and its caption. */
class PostBlockVideoPreviewAttachmentDrawer(postBlock: PostBlockAttachment) : PostBlockMediaAttachmentDrawer(postBlock) {
    /**
     * This is a cast without a check, so the block's attachment must be a VideoPreviewAttachment
     * or the first read throws ClassCastException.
     */
    override val attachment: VideoPreviewAttachment
        get() = super.attachment as VideoPreviewAttachment

    override val mediaWidth: Float
        get() = attachment.width

    override val mediaHeight: Float
        get() = attachment.height

    fun draw(canvas: Canvas, drawable: Drawable) {
        canvas.save()
        canvas.translate(horizontalMarginPixels.toFloat(), 0f)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        canvas.drawCircle(width / 2f, height / 2f, Theme.RADIUS_MEDIA_BUTTON.toFloat(), Theme.mediaButtonPaint)
        Theme.PLAY_ICON?.let {
            LayoutHelper.setDrawableBoundsCenter(it, width / 2, height / 2)
            it.draw(canvas)
        }
        canvas.restore()
        drawCaption(canvas)
    }
}
