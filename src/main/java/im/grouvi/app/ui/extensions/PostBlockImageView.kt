/*
 * Shows one image attachment of a post block. The base class supplies the Drawee holder,
 * initMediaHolder wraps it in a MediaHolder, and bindMediaHolder positions that holder and loads
 * it from the image drawer. Drawing and measuring are then delegated to the drawer.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.Theme
import im.grouvi.app.entity.AttachmentCache
import im.grouvi.app.entity.post.drawer.PostBlockImageAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockMediaAttachmentDrawer

class PostBlockImageView : PostBlockMediaView, CircularProgress.Invalidater {

    constructor(context: Context, parent: View, listener: PostBlockMediaViewListener?) : super(context, parent, listener) {
        init(this)
    }

    constructor(context: Context) : this(context, View(context), null)

    private lateinit var mediaHolder: MediaHolder
    private var drawer: PostBlockImageAttachmentDrawer? = null

    override fun initMediaHolder(parent: View, draweeHolder: DraweeHolder<GenericDraweeHierarchy>) {
        mediaHolder = MediaHolder(this, this, draweeHolder)
        // Starts at the media margin with zero size; the real position and size are set in
        // bindMediaHolder.
        mediaHolder.setPositionAndSize(Theme.GROUP_MEDIA_MARGIN, Theme.GROUP_MEDIA_MARGIN, 0, 0)
    }

    override fun bindMediaHolder(mediaAttachmentDrawer: PostBlockMediaAttachmentDrawer) {
        // Safe cast: a drawer of any other type leaves drawer null, so nothing is drawn, the
        // measured height is 0 and the holder keeps its earlier binding.
        drawer = mediaAttachmentDrawer as? PostBlockImageAttachmentDrawer
        drawer?.let { drawer ->
            mediaHolder.setPositionAndSize(drawer.xPosition, 0, drawer.width, drawer.height)
            mediaHolder.bind(drawer.attachment, AttachmentCache(drawer.attachment), false)
        }
    }

    override fun onActionUp(x: Float, y: Float) {
        // The holder consumes the tap when onClick returns true. Otherwise the listener opens the
        // image, but only when both a listener and a bound drawer exist.
        if (!mediaHolder.onClick()) {
            listener?.let { listener -> drawer?.let { listener.showImage(it.attachment) } }
        }
    }

    override fun unbind() {
        mediaHolder.unbind()

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawer?.draw(canvas, mediaHolder)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Width is taken from the spec whatever its mode; height is the drawer's, or 0 before a
        // successful bind.
        setMeasuredDimension(width, drawer?.measuredHeight ?: 0)
    }
}
