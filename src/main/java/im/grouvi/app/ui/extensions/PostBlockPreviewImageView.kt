/*
 * Shows an image-preview attachment through a PreviewImageHolder built on the base class's Drawee
 * holder. bindMediaHolder passes the drawer's attachment, width and height to the holder, and
 * drawing and measuring then go through the drawer. A tap reaches the holder first and falls back
 * to the listener's showImage.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.entity.AttachmentCache
import im.grouvi.app.entity.post.drawer.PostBlockImagePreviewAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockMediaAttachmentDrawer

class PostBlockPreviewImageView : PostBlockMediaView, CircularProgress.Invalidater {

    constructor(context: Context, parent: View, listener: PostBlockMediaViewListener?) : super(context, parent, listener) {
        init(this)
    }

    constructor(context: Context) : this(context, View(context), null)

    private lateinit var previewImageHolder: PreviewImageHolder
    private var drawer: PostBlockImagePreviewAttachmentDrawer? = null

    override fun initMediaHolder(parent: View, draweeHolder: DraweeHolder<GenericDraweeHierarchy>) {
        previewImageHolder = PreviewImageHolder(this, draweeHolder)
    }

    override fun bindMediaHolder(mediaAttachmentDrawer: PostBlockMediaAttachmentDrawer) {
        // Safe cast: a drawer of another type sets drawer to null, so the holder keeps its
        // previous binding while drawing is skipped and the height measures 0.
        drawer = mediaAttachmentDrawer as? PostBlockImagePreviewAttachmentDrawer
        drawer?.let { drawer ->
            previewImageHolder.bind(drawer.attachment, drawer.width, drawer.height, AttachmentCache(drawer.attachment))
        }
    }

    override fun onActionUp(x: Float, y: Float) {
        // Only a tap that the holder's onClick does not consume opens the image, and only when
        // both listener and drawer are present.
        if (!previewImageHolder.onClick()) {
            listener?.let { listener -> drawer?.let { listener.showImage(it.attachment) } }
        }
    }

    override fun unbind() {
        previewImageHolder.unbind()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawer?.draw(canvas, previewImageHolder)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Width comes from the spec whatever its mode; height is the drawer's, or 0 when unbound.
        setMeasuredDimension(width, drawer?.measuredHeight ?: 0)
    }
}
