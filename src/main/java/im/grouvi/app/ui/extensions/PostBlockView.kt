package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View

import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.drawer.PostBlockDrawer
import im.grouvi.app.entity.post.drawer.PostBlockTextDrawer

/** What a tap on a post's picture or video asks for. */
interface PostBlockMediaViewListener {
    fun showImage(attachment: IMediaItem)
    fun playVideo(attachment: VideoPreviewAttachment)
}

/** One block of the post reader, drawn by its drawer; a tap on it ends in onActionUp. */
abstract class PostBlockView(context: Context) : View(context) {
    abstract fun bind(drawer: PostBlockDrawer)

    open fun unbind() {}

    abstract fun onActionUp(x: Float, y: Float)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) onActionUp(event.x, event.y)
        return true
    }
}

/** A text block of any kind: paragraph, heading, subtitle, code, quote or list item. */
class PostBlockTextView(context: Context) : PostBlockView(context) {
    private var drawer: PostBlockTextDrawer? = null

    override fun bind(drawer: PostBlockDrawer) {
        this.drawer = drawer as PostBlockTextDrawer
        requestLayout()
        invalidate()
    }

    override fun onActionUp(x: Float, y: Float) {}

    override fun onDraw(canvas: Canvas) {
        drawer?.draw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), drawer?.measuredHeight ?: 0)
    }
}
