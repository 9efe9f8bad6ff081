/*
 * Lays out, draws and hit-tests the media attachments of one content message as image tiles inside
 * a parent view. bind builds fresh drawee holders wrapped in MediaHolder objects, rounds only the
 * outer corners of the tile group, and places the tiles: one full-width tile sized by the
 * attachment's ratio, or a two-column grid of square tiles. drawInternal paints the first count
 * tiles at the sub view's offset. checkClicked records which tile was touched, and handleClick
 * lets that tile act first before falling back to the listener. Attach, detach and invalidation
 * pass between the parent view and the holders, so bind must run before drawing or click handling.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.DraweeHolder
import com.facebook.drawee.view.MultiDraweeHolder

import im.grouvi.app.Theme
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ContentMessageCache

class ComponentsSubView(private val parent: View, private var context: Context?) : SubView(), CircularProgress.Invalidater {

    private var holders = mutableListOf<MediaHolder>()
    private var clickedIndex: Int? = null
    private var componentsHolder = MultiDraweeHolder<GenericDraweeHierarchy>()
    private var count: Int = 0
    private var contentMessage: ContentMessage? = null
    private var cache: ContentMessageCache? = null

    /**
     * Side of one square grid tile: half of what is left of width after the gap between the two
     * columns. For example, width 410 with a gap of 10 gives 200.
     */
    private val sizeMediaComponent: Int
        get() = (width - Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN) / 2

    /**
     * The top-level drawable calls back to parent, so each image update redraws the parent view,
     * and images fade in over 300 ms.
     */
    private fun createComponentHolder(parent: View, context: Context?): DraweeHolder<GenericDraweeHierarchy> {
        val holder = DraweeHolder.create(GenericDraweeHierarchyBuilder(parent.resources).build(), context)
        holder.topLevelDrawable.callback = parent
        holder.hierarchy.fadeDuration = 300
        return holder
    }

    fun bind(message: ContentMessage, cache: ContentMessageCache, y: Int) {
        super.bind(y)
        this.contentMessage = message
        this.cache = cache

        // Holders are rebuilt on every bind, so rounding and images from an earlier message do not
        // carry over. Four are always made, but only the first count are bound, drawn and clicked.
        componentsHolder = MultiDraweeHolder()
        componentsHolder.add(createComponentHolder(parent, context))
        componentsHolder.add(createComponentHolder(parent, context))
        componentsHolder.add(createComponentHolder(parent, context))
        componentsHolder.add(createComponentHolder(parent, context))

        holders = mutableListOf()
        holders.add(MediaHolder(parent, this, componentsHolder.get(0)))
        holders.add(MediaHolder(parent, this, componentsHolder.get(1)))
        holders.add(MediaHolder(parent, this, componentsHolder.get(2)))
        holders.add(MediaHolder(parent, this, componentsHolder.get(3)))

        count = message.mediaAttachments().size

        // Width leaves out the side margin on both sides; drawInternal adds the left margin back
        // as a translation.
        width = cache.width - Theme.MEDIA_COMPONENT_SIDE_MARGIN * 2

        // A single tile is rounded on every corner and keeps the attachment's ratio: width 400
        // with ratio 0.75 gives height 300.
        if (count == 1) {
            componentsHolder[0]?.hierarchy?.roundingParams = RoundingParams
                    .fromCornersRadius(Theme.MEDIA_CORNER_RADIUS.toFloat())
                    .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
            val ratio = message.mediaAttachments()[0].ratio
            height = (width * ratio).toInt()
            holders[0].setPositionAndSize(0, 0, width, height)
        } else {
            // Radii run top-left, top-right, bottom-right, bottom-left. With 2 tiles, each side
            // tile gets its two outer corners. With 3, the top tiles get one top corner each and
            // the full-width bottom tile gets both bottom corners. With 4, each tile gets its one
            // outer corner. No other count sets rounding here.
            when (count) {
                2            -> {
                    componentsHolder[0]?.hierarchy?.roundingParams = RoundingParams
                            .fromCornersRadii(Theme.MEDIA_CORNER_RADIUS.toFloat(), 0f, 0f, Theme.MEDIA_CORNER_RADIUS.toFloat())
                            .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                    componentsHolder[1]?.hierarchy?.roundingParams = RoundingParams
                            .fromCornersRadii(0f, Theme.MEDIA_CORNER_RADIUS.toFloat(), Theme.MEDIA_CORNER_RADIUS.toFloat(), 0f)
                            .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                }
                3        -> {
                    componentsHolder[0]?.hierarchy?.roundingParams = RoundingParams
                            .fromCornersRadii(Theme.MEDIA_CORNER_RADIUS.toFloat(), 0f, 0f, 0f)
                            .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                    componentsHolder[1]?.hierarchy?.roundingParams = RoundingParams
                            .fromCornersRadii(0f, Theme.MEDIA_CORNER_RADIUS.toFloat(), 0f, 0f)
                            .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                    componentsHolder[2]?.hierarchy?.roundingParams = RoundingParams
                            .fromCornersRadii(0f, 0f, Theme.MEDIA_CORNER_RADIUS.toFloat(), Theme.MEDIA_CORNER_RADIUS.toFloat())
                            .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                }
                4        -> {
                    componentsHolder[0]?.hierarchy?.roundingParams = RoundingParams
                            .fromCornersRadii(Theme.MEDIA_CORNER_RADIUS.toFloat(), 0f, 0f, 0f)
                            .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                    componentsHolder[1]?.hierarchy?.roundingParams = RoundingParams
                            .fromCornersRadii(0f, Theme.MEDIA_CORNER_RADIUS.toFloat(), 0f, 0f)
                            .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                    componentsHolder[2]?.hierarchy?.roundingParams = RoundingParams
                            .fromCornersRadii(0f, 0f, 0f, Theme.MEDIA_CORNER_RADIUS.toFloat())
                            .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                    componentsHolder[3]?.hierarchy?.roundingParams = RoundingParams
                            .fromCornersRadii(0f, 0f, Theme.MEDIA_CORNER_RADIUS.toFloat(), 0f)
                            .setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                }
            }

            // Two tiles fill one row; otherwise there are two rows plus the gap, so a tile of 200
            // and a gap of 10 give 410. All four holders are placed even when fewer are bound, and
            // with 3 tiles the bottom one spans the full width.
            height = if (count == 2) sizeMediaComponent else sizeMediaComponent * 2 + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN
            holders[0].setPositionAndSize(0, 0, sizeMediaComponent, sizeMediaComponent)
            holders[1].setPositionAndSize(sizeMediaComponent + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN, 0, sizeMediaComponent, sizeMediaComponent)
            holders[2].setPositionAndSize(0, sizeMediaComponent + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN, if (count == 3) width else sizeMediaComponent, sizeMediaComponent)
            holders[3].setPositionAndSize(sizeMediaComponent + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN, sizeMediaComponent + Theme.MEDIA_COMPONENTS_BETWEEN_MARGIN, sizeMediaComponent, sizeMediaComponent)
        }

        // Each bound tile gets its attachment, the per-attachment cache looked up by the
        // attachment's hashCode, and the message's upload state.
        for (i in 0 until count) {
            holders[i].bind(message.mediaAttachments()[i], cache.getAttachmentCache(message.mediaAttachments()[i].hashCode()), message.status.isUploading)
        }
    }

    /**
     * Setting count to 0 makes the draw and click loops do nothing until the next bind.
     */
    fun unbind() {
        context = null

        contentMessage = null
        for (holder in holders) {
            holder.unbind()
        }
        holders.clear()
        componentsHolder.clear()
        count = 0
    }

    override fun drawInternal(canvas: Canvas) {
        // Saving and restoring to this count keeps the translations below from leaking into the
        // parent's later drawing.
        val restore = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        canvas.translate(Theme.MEDIA_COMPONENT_SIDE_MARGIN.toFloat(), 0f)

        for (i in 0 until count) {
            holders[i].draw(canvas)
        }

        // The username overlay appears only on other users' messages when the cache asks for it.
        // It is drawn after the tiles so it sits on top, at a fixed offset from the first tile's
        // corner.
        if (contentMessage?.isMine == false && cache?.isUsernameOnMedia == true) {
            canvas.translate(Theme.LEFT_MARGIN_USERNAME_ON_MEDIA.toFloat(), Theme.TOP_MARGIN_USERNAME_ON_MEDIA.toFloat())
            cache?.usernameBackground?.draw(canvas)
            cache?.componentUsernameLayout?.draw(canvas)
        }

        canvas.restoreToCount(restore)
    }

    override fun checkClicked(x: Float, y: Float): Boolean {
        // Clearing first means a touch that hits no tile also drops the earlier selection.
        clickedIndex = null

        fun filter(l: Iterator<Int>): Collection<Int> {
            val destination = ArrayList<Int>()
            while (l.hasNext()) {
                val element = l.next()
                // The touch point is moved into this sub view's coordinates, side margin included
                // as in drawing, before each holder tests it.
                if (holders[element].checkClicked(x - this.x - Theme.MEDIA_COMPONENT_SIDE_MARGIN, y - this.y)) {
                    destination.add(element)
                }
            }
            return destination
        }

        // The last clicked holder wins
        for (i in filter((0 until count).iterator())) {
            clickedIndex = i
        }

        return clickedIndex != null
    }

    override val isClicked: Boolean get() = clickedIndex != null

    /**
     * The flag is ignored: selection is set only by checkClicked and cleared by resetClicked.
     */
    override fun setClicked(clicked: Boolean) {}

    override fun resetClicked() {
        clickedIndex = null
    }

    /**
     * The touched tile's own onClick gets the first chance. Only when it returns false does the
     * listener open the image or video, and attachments that are neither do nothing. With no
     * touched tile, nothing happens.
     */
    fun handleClick(message: ContentMessage, listener: ChatItem.Listener) {
        val holder = clickedIndex?.let { holders[it] }
        if (holder?.onClick() == false) {
            val attachment = clickedIndex?.let { message.mediaAttachments()[it] }
            if (attachment?.isImage == true) {
                listener.showImage(message, attachment)
            } else if (attachment?.isVideo == true) {
                listener.showVideo(message, attachment)
            }
        }
    }

    /**
     * True when the drawable belongs to one of this sub view's drawee holders.
     */
    fun shouldInvalidate(drawable: Drawable): Boolean {
        return componentsHolder.verifyDrawable(drawable)
    }

    fun onAttach() {
        componentsHolder.onAttach()
    }

    /**
     * MediaHolders detach before their drawee holders.
     */
    fun onDetach() {
        for (holder in holders) {
            holder.onDetach()
        }
        componentsHolder.onDetach()
    }

    /**
     * Moves the rectangle from sub view coordinates into the parent's coordinates by adding x and
     * y.
     */
    override fun invalidate(left: Int, top: Int, right: Int, bottom: Int) {
        parent.invalidate(left + x, top + y, right + x, bottom + y)
    }
}
