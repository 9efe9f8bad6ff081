/*
 * Draws a whole chat message row on one canvas, without child views. bind walks the parts top to
 * bottom and keeps a running y, so each part knows where it starts. onMeasure then places the
 * bubble horizontally, and onDraw paints the parts at those positions. onTouchEvent maps a touch
 * into bubble coordinates and tests the parts in turn. Text layouts and bubble width come
 * precomputed in ContentMessageCache.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View

import im.grouvi.app.Theme
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ContentMessageCache
import im.grouvi.app.entity.attachment.MediaAttachment

/**
 * A message row: the sender's avatar (incoming, in groups) beside a bubble holding, top to bottom,
 * the sender's name, the reply box, the photos and videos, the text, the other attachments' cards,
 * and the time with the delivery status.
 */
class ChatMessageView(context: Context) : View(context) {
    private val replySubView = ReplySubView(this, context)
    private val componentsSubView = ComponentsSubView(this, context)
    private val bottomSubView = BottomSubView()
    private val avatarSubView = UserAvatarSubView(this, context)
    /** One per attachment that is not a photo or video; made as rows need them. */
    private val attachmentSubViews = ArrayList<AttachmentSubView>()
    /**
     * How many of attachmentSubViews belong to the current message; the rest are kept for reuse by
     * later binds.
     */
    private var attachmentCount = 0

    private var cache: ContentMessageCache? = null
    private var message: ContentMessage? = null
    private var listener: ChatItem.Listener? = null
    private var viewListener: ChatItem.ViewListener? = null
    private var highlight = false
    private var topMargin = 0
    private var showAvatar = false
    private var showUsername = false
    private var usernameY = 0
    private var textY = 0
    private var bubbleHeight = 0
    private var bubbleX = 0
    /**
     * Set on ACTION_DOWN and read on ACTION_UP. A link is searched only when no part was hit, so
     * at most one of this and pressedLink is set.
     */
    private var pressedSubView: SubView? = null
    private var pressedLink: String? = null
    private var hasMedia = false

    fun bind(item: ChatItem, highlight: Boolean, smallMargin: Boolean, userInfoHidden: Boolean,
             listener: ChatItem.Listener, viewListener: ChatItem.ViewListener) {
        val cache = item.cache as ContentMessageCache
        val message = cache.contentMessage
        this.cache = cache
        this.message = message
        this.listener = listener
        this.viewListener = viewListener
        this.highlight = highlight
        // The highlight lasts 2000 ms, then the bubble is redrawn with its normal drawable.
        if (highlight) Handler().postDelayed({ this.highlight = false; invalidate() }, 2000)
        // topMargin also works as a flag: the avatar is drawn and hit-tested only with the extra
        // margin, that is when smallMargin is false.
        topMargin = if (smallMargin) Theme.BUBBLE_TOP_MARGIN_SMALL else Theme.BUBBLE_TOP_MARGIN_EXTRA
        showAvatar = !userInfoHidden && !message.isMine
        showUsername = showAvatar && !smallMargin && !cache.isUsernameOnMedia && cache.usernameLayout != null

        // y runs in bubble coordinates from the top padding. For example, with padding 8, name
        // margin 4 and a name 20 high, usernameY is 12 and the next part starts at 32.
        var y = Theme.PADDING_BUBBLE_TOP
        if (showUsername) {
            usernameY = y + Theme.MARGIN_USERNAME_TOP
            y = usernameY + cache.usernameLayout!!.height
        }
        if (message.reply != null) {
            replySubView.bind(cache, y)
            y += replySubView.height
        }
        hasMedia = message.mediaAttachments().isNotEmpty()
        if (hasMedia) {
            // A y past the top padding means a name or reply sits above the media, which then gets
            // the usual gap. Media at the very top gets its own margin instead.
            y += if (y > Theme.PADDING_BUBBLE_TOP) Theme.MARGIN_TOP_MEDIA_COMPONENT else Theme.MEDIA_COMPONENT_WITHOUT_USERNAME_TOP_MARGIN
            componentsSubView.bind(message, cache, y)
            y += componentsSubView.height
        }
        cache.textLayout?.let {
            textY = y + Theme.MARGIN_TEXT_TOP
            y = textY + it.height
        }
        val attachments = message.attachments.filter { it !is MediaAttachment }
        attachmentCount = attachments.size
        attachments.forEachIndexed { i, attachment ->
            if (i == attachmentSubViews.size) attachmentSubViews += AttachmentSubView(this, context).also { if (isAttachedToWindow) it.onAttach() }
            y += Theme.MARGIN_TOP_ATTACHMENT
            attachmentSubViews[i].bind(message, attachment, cache, y)
            y += attachmentSubViews[i].height
        }
        bottomSubView.bind(cache, y)
        // The bubble ends below the time and status row, plus the bottom padding.
        bubbleHeight = bottomSubView.y + bottomSubView.height + Theme.PADDING_BUBBLE_BOTTOM
        if (showAvatar && !smallMargin) avatarSubView.bind(cache.userAvatarLettersLayout, message.user, 0)
        avatarSubView.x = Theme.AVATAR_LEFT_MARGIN
        // The height depends on the parts just laid out, so a new layout pass is requested.
        requestLayout()
        invalidate()
    }

    /**
     * With cache and message null, onDraw returns early, onMeasure puts the bubble at 0 and
     * onTouchEvent returns false.
     */
    fun unbind() {
        avatarSubView.unbind()
        componentsSubView.unbind()
        attachments().forEach { it.unbind() }
        attachmentCount = 0
        cache = null
        message = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val cache = cache
        bubbleX = when {
            cache == null -> 0
            // Own messages sit at the right edge. For example, a row 1080 wide, a margin of 16 and
            // a bubble 600 wide give bubbleX 464.
            message!!.isMine -> width - Theme.OUTER_MARGIN_NO_AVATAR - cache.width
            showAvatar -> Theme.AVATAR_LEFT_MARGIN * 2 + Theme.USER_AVATAR_SIZE
            else -> Theme.OUTER_MARGIN_NO_AVATAR
        }
        // When both avatar and name show, the height is at least the avatar size, so a short
        // bubble does not cut off the avatar.
        setMeasuredDimension(width, topMargin + Math.max(bubbleHeight, if (showAvatar && showUsername) Theme.USER_AVATAR_SIZE else 0))
    }

    override fun onDraw(canvas: Canvas) {
        val cache = cache ?: return
        val mine = message!!.isMine
        canvas.save()
        // From here, y 0 is the top of the bubble. The avatar is drawn before the x shift, at its
        // own x in row coordinates.
        canvas.translate(0f, topMargin.toFloat())
        if (showAvatar && topMargin == Theme.BUBBLE_TOP_MARGIN_EXTRA) avatarSubView.draw(canvas)
        canvas.translate(bubbleX.toFloat(), 0f)
        val bubble = if (mine) (if (highlight) Theme.BUBBLE_OUT_SELECTED else Theme.BUBBLE_OUT)
                     else if (highlight) Theme.BUBBLE_IN_SELECTED else Theme.BUBBLE_IN
        bubble?.setBounds(0, 0, cache.width, bubbleHeight)
        bubble?.draw(canvas)
        if (showUsername) {
            canvas.save()
            canvas.translate(Theme.MARGIN_USERNAME_SIDE.toFloat(), usernameY.toFloat())
            cache.usernameLayout?.draw(canvas)
            canvas.restore()
        }
        if (message!!.reply != null) replySubView.draw(canvas)
        if (hasMedia) componentsSubView.draw(canvas)
        cache.textLayout?.let {
            canvas.save()
            canvas.translate(Theme.MARGIN_TEXT_SIDE.toFloat(), textY.toFloat())
            it.draw(canvas)
            canvas.restore()
        }
        attachments().forEach { it.draw(canvas) }
        bottomSubView.draw(canvas)
        canvas.restore()
    }

    /** A press on a part marks it; lifting the finger there does what the part does. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val message = message ?: return false
        // Moves the touch into the bubble's frame, matching where bind placed the parts.
        val x = event.x - bubbleX
        val y = event.y - topMargin
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressedLink = null
                // Checks run in order and the first part hit wins. Each card tested has its
                // clicked state set to the test's result, and testing stops at the first card hit.
                pressedSubView = when {
                    // The avatar is tested with the raw event.x, since it is drawn before the
                    // bubble shift.
                    showAvatar && topMargin == Theme.BUBBLE_TOP_MARGIN_EXTRA && avatarSubView.checkClicked(event.x, y) -> avatarSubView
                    message.reply != null && replySubView.checkClicked(x, y) -> replySubView
                    hasMedia && componentsSubView.checkClicked(x, y) -> componentsSubView
                    // A card spans the bubble's width, which it is given.
                    else -> attachments().firstOrNull { sub -> sub.checkClickedInternal(x, y, cache!!.width).also { sub.setClicked(it) } }
                }
                if (pressedSubView == null) pressedLink = linkAt(x, y)
                invalidate()
                // Returning false for ACTION_DOWN means this view gets no further events of that
                // gesture.
                return pressedSubView != null || pressedLink != null
            }
            MotionEvent.ACTION_UP -> {
                // Acts on the part recorded at ACTION_DOWN; the lift position is not checked
                // again.
                when (pressedSubView) {
                    avatarSubView -> message.user?.let { viewListener?.onUserClick(it) }
                    replySubView -> listener?.onReplyClick(message)
                    componentsSubView -> listener?.let { componentsSubView.handleClick(message, it) }
                    is AttachmentSubView -> listener?.let { (pressedSubView as AttachmentSubView).handleClick(message, it) }
                }
                pressedLink?.let { listener?.openExternalLink(it, null) }
                reset()
            }
            MotionEvent.ACTION_CANCEL -> reset()
        }
        return true
    }

    private fun reset() {
        pressedSubView?.resetClicked()
        pressedSubView = null
        pressedLink = null
        invalidate()
    }

    private fun linkAt(x: Float, y: Float): String? {
        val layout = cache?.textLayout ?: return null
        val tx = x - Theme.MARGIN_TEXT_SIDE
        val ty = y - textY
        // Touches left of the text, or above or below its layout, find no link.
        if (tx < 0 || ty < 0 || ty > layout.height) return null
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(ty.toInt()), tx)
        // Only the first URLSpan at the touched character counts, and text that is not Spanned
        // never yields a link.
        return (layout.text as? Spanned)?.getSpans(offset, offset, URLSpan::class.java)?.firstOrNull()?.url
    }

    /**
     * Accepts drawables owned by the sub views, so their invalidations redraw this view.
     */
    override fun verifyDrawable(who: Drawable): Boolean =
            super.verifyDrawable(who) || replySubView.shouldInvalidate(who) || avatarSubView.shouldInvalidate(who) ||
                    componentsSubView.shouldInvalidate(who) || attachments().any { it.shouldInvalidate(who) }

    /**
     * A live view of the first attachmentCount entries, so drawing, touch and unbind see only the
     * current message's cards.
     */
    private fun attachments() = attachmentSubViews.subList(0, attachmentCount)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        replySubView.onAttach()
        componentsSubView.onAttach()
        avatarSubView.onAttach()
        // Every card sub view gets the call, including spares beyond attachmentCount.
        attachmentSubViews.forEach { it.onAttach() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        replySubView.onDetach()
        componentsSubView.onDetach()
        avatarSubView.onDetach()
        attachmentSubViews.forEach { it.onDetach() }
    }
}
