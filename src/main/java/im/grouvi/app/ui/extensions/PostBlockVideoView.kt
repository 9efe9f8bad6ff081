/*
 * Shows a video attachment's preview image by putting a Fresco controller for its image URL
 * directly on the base class's Drawee holder, with no media holder in between. The drawer draws
 * the holder's top-level drawable and supplies the height, and every tap asks the listener to play
 * the video.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.entity.post.drawer.PostBlockMediaAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockVideoPreviewAttachmentDrawer

class PostBlockVideoView : PostBlockMediaView, CircularProgress.Invalidater {

    constructor(context: Context, parent: View, listener: PostBlockMediaViewListener?) : super(context, parent, listener) {
        init(this)
    }

    constructor(context: Context) : this(context, View(context), null)

    private lateinit var draweeControllerBuilder: PipelineDraweeControllerBuilder
    private lateinit var drawer: PostBlockVideoPreviewAttachmentDrawer

    override fun initMediaHolder(parent: View, draweeHolder: DraweeHolder<GenericDraweeHierarchy>) {
        // Built once here and reused on every bind. The old controller is read from the holder at
        // this point, before any bind has run.
        draweeControllerBuilder = Fresco.newDraweeControllerBuilder()
                .setOldController(draweeHolder.getController())
    }

    override fun bindMediaHolder(mediaAttachmentDrawer: PostBlockMediaAttachmentDrawer) {
        // Hard cast: another drawer type throws. Because drawer is lateinit, calling onDraw,
        // onMeasure or onActionUp before the first bind throws
        // UninitializedPropertyAccessException.
        drawer = mediaAttachmentDrawer as PostBlockVideoPreviewAttachmentDrawer
        draweeControllerBuilder.setUri(drawer.attachment.imageUrl)
        draweeHolder.setController(draweeControllerBuilder.build())
    }

    override fun onActionUp(x: Float, y: Float) {
        // Unlike the image views, no holder gets the tap first. A null listener drops the tap.
        listener?.playVideo(drawer.attachment)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawer.draw(canvas, draweeHolder.topLevelDrawable)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, drawer.measuredHeight)
    }
}
