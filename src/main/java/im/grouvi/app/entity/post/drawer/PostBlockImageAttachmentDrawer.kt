/*
 * Draws an image attachment block: the media holder's content is shifted right by the centering
 * margin from the base class, then the caption is drawn below it.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Canvas

import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.ui.extensions.MediaHolder

class PostBlockImageAttachmentDrawer(postBlock: PostBlockAttachment) : PostBlockMediaAttachmentDrawer(postBlock) {
    /**
     * The cast throws ClassCastException for any other attachment type; the factory creates this
     * drawer only for an ImageAttachment.
     */
    override val attachment: ImageAttachment
        get() = super.attachment as ImageAttachment

    override val mediaWidth: Float
        get() = attachment.width

    override val mediaHeight: Float
        get() = attachment.height

    fun draw(canvas: Canvas, mediaHolder: MediaHolder) {
        canvas.save()
        canvas.translate(horizontalMarginPixels.toFloat(), 0f)
        mediaHolder.draw(canvas)
        canvas.restore()
        drawCaption(canvas)
    }
}
