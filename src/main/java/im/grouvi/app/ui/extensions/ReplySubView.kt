/*
 * Draws a quoted-message box: a rounded outline and fill, an optional media preview, then the
 * sender name and the quoted text. bind copies precomputed layouts and widths from
 * ContentMessageCache and, when a preview URL exists, points the inherited drawee holder at it.
 * drawInternal then moves left to right and top to bottom by translating the canvas. The fill
 * colour depends on message direction and the inherited isClicked state.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessageCache

class ReplySubView(parent: View, context: Context) : ImageSubView(parent, context) {

    private var replyUsernameLayout: StaticLayout? = null
    private var replyTextLayout: StaticLayout? = null
    private var outgoingMessage: Boolean = false
    /**
     * Created once per view and reused on each bind; every build uses the URI set most recently.
     */
    private var builder: PipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
        .setOldController(holder.controller)
    private var replyMediaPreviewUrl: String? = null
    private var drawable: Drawable? = null
    private var contentWidth = 0

    fun bind(cache: ContentMessageCache, y: Int) {
        super.bind(y)
        outgoingMessage = cache.contentMessage.isMine
        contentWidth = cache.width
        drawable = holder.topLevelDrawable
        // The preview is sized once as a square; drawInternal positions it by translating the
        // canvas.
        drawable?.setBounds(0, 0, Theme.REPLY_MEDIA_SIZE, Theme.REPLY_MEDIA_SIZE)

        replyMediaPreviewUrl = cache.contentMessage.reply?.mediaPreviewUrl
        replyUsernameLayout = cache.replyUsernameLayout
        replyTextLayout = cache.replyTextLayout

        // Without a preview URL the controller is left unchanged, and drawInternal skips drawing
        // it.
        replyMediaPreviewUrl?.let {
            builder.setUri(it)
            this.holder.controller = builder.build()
            this.holder.hierarchy.roundingParams = Theme.cornerRadius
        }

        width = cache.width
        // The top margin is included so the height matches the offset applied in drawInternal.
        height = Theme.REPLY_MEDIA_SIZE + Theme.REPLY_MARGIN_TOP
    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        canvas.translate(x.toFloat(), y.toFloat() + Theme.REPLY_MARGIN_TOP)

        val shadowRect = RectF(
            Theme.REPLY_BOX_SIDE_MARGIN.toFloat(),
            0f,
            (contentWidth - Theme.REPLY_BOX_SIDE_MARGIN).toFloat(),
            Theme.REPLY_MEDIA_SIZE.toFloat()
        )

        canvas.drawRoundRect(
            RectF(
                Theme.REPLY_BOX_SIDE_MARGIN.toFloat(),
                0f,
                (contentWidth - Theme.REPLY_BOX_SIDE_MARGIN).toFloat(),
                Theme.REPLY_MEDIA_SIZE.toFloat()
            ),
            Theme.MEDIA_CORNER_RADIUS.toFloat(),
            Theme.MEDIA_CORNER_RADIUS.toFloat(),
            if (outgoingMessage) Theme.replyOutgoingStrokePaint else Theme.replyStrokePaint
        )
        // The fill uses the same rectangle as the outline and is drawn after it.
        canvas.drawRoundRect(
            shadowRect,
            Theme.MEDIA_CORNER_RADIUS.toFloat(),
            Theme.MEDIA_CORNER_RADIUS.toFloat(),
            paint
        )
        // From here the origin is the inner left edge of the box.
        canvas.translate(Theme.REPLY_BOX_SIDE_MARGIN.toFloat(), 0f)

        if (replyMediaPreviewUrl != null) {
            holder.topLevelDrawable.draw(canvas)
            // Text starts to the right of the preview with REPLY_MARGIN_TEXT_LEFT; without a
            // preview it gets only the side padding.
            canvas.translate(
                (Theme.REPLY_MEDIA_SIZE + Theme.REPLY_MARGIN_TEXT_LEFT).toFloat(),
                Theme.REPLY_PADDING_TOP.toFloat()
            )
        } else {
            canvas.translate(Theme.REPLY_SIDE_PADDING.toFloat(), Theme.REPLY_PADDING_TOP.toFloat())
        }

        replyUsernameLayout?.draw(canvas)

        // The quoted text goes below the username, falling back to a height of 0 when there is no
        // username layout.
        canvas.translate(
            0f,
            ((replyUsernameLayout?.height ?: 0) + Theme.REPLY_MARGIN_BETWEEN_TEXT).toFloat()
        )

        replyTextLayout?.draw(canvas)
        canvas.restore()
    }

    /**
     * Picks one of four paints from direction and click state.
     */
    private val paint: Paint
        get() = if (outgoingMessage && isClicked) {
            Theme.replyOutgoingPaintHighlighted
        } else if (outgoingMessage && !isClicked) {
            Theme.replyOutgoingBackgroundPaint
        } else if (!outgoingMessage && isClicked) {
            Theme.replyPaintHighlighted
        } else {
            Theme.replyBackgroundPaint
        }

    override fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {

        // The hit area runs to the given contentWidth rather than the inset box edge. Strict
        // comparisons exclude the edges, so with y 100 and height 60 only 100 < y < 160 counts.
        return x > this.x.toFloat() && x < contentWidth.toFloat() && y > this.y.toFloat() && y < (this.y + this.height).toFloat()
    }
}
