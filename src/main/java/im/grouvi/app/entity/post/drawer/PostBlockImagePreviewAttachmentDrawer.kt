/*
 * Draws an image preview attachment block: the preview holder is drawn shifted right by the base
 * class's centering margin, and the caption follows beneath it.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Canvas

import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.ui.extensions.PreviewImageHolder

class PostBlockImagePreviewAttachmentDrawer(postBlock: PostBlockAttachment) : PostBlockMediaAttachmentDrawer(postBlock) {
    override val attachment: ImagePreviewAttachment
        get() = super.attachment as ImagePreviewAttachment

    override val mediaWidth: Float
        get() = attachment.width

    override val mediaHeight: Float
        get() = attachment.height

    fun draw(canvas: Canvas, previewImageHolder: PreviewImageHolder) {
        canvas.save()
        canvas.translate(horizontalMarginPixels.toFloat(), 0f)
        previewImageHolder.draw(canvas)
        // restore undoes the margin shift, so drawCaption applies its own offsets from the block's
        // origin.
        canvas.restore()
        drawCaption(canvas)
    }
}
