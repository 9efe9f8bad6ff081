/*
 * Lays out, draws and handles taps for one attachment inside a chat message bubble, supporting
 * group, message, user, contact, link preview (video, image, GIF or plain), article, payment
 * request and payment cards. bind must run first: it stores the message cache and the
 * per-attachment text layouts, creates the Drawee holders, and then sends control to a
 * type-specific bind method that sets height, width and offsets. drawInternal and handleClick
 * switch on the same attachment type and read those values to paint and route clicks. The drawing
 * code assumes bind and draw pick the same branch, so a new type needs a matching case in bind,
 * drawInternal and handleClick.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.Theme
import im.grouvi.app.Theme.ATTACHMENT_AVATAR_RIGHT_PADDING
import im.grouvi.app.Theme.ATTACHMENT_BUTTON_BORDER_WIDTH
import im.grouvi.app.Theme.ATTACHMENT_BUTTON_CORNER_RADIUS
import im.grouvi.app.Theme.ATTACHMENT_BUTTON_ICON_PADDING_RIGHT
import im.grouvi.app.Theme.ATTACHMENT_BUTTON_PADDING
import im.grouvi.app.Theme.ATTACHMENT_BUTTON_PADDING_BOTTOM
import im.grouvi.app.Theme.ATTACHMENT_BUTTON_SIDE_MARGIN
import im.grouvi.app.Theme.ATTACHMENT_GROUP_AVATAR_MARGIN
import im.grouvi.app.Theme.ATTACHMENT_PADDING_TOP
import im.grouvi.app.Theme.COLOR_MEDIA_BORDER
import im.grouvi.app.Theme.GROUP_AVATAR_SIZE
import im.grouvi.app.Theme.HEIGHT_LINK_PREVIEW_VIDEO_IMAGE
import im.grouvi.app.Theme.LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN
import im.grouvi.app.Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_LEFT_PADDING
import im.grouvi.app.Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_RIGHT_PADDING
import im.grouvi.app.Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_WIDTH
import im.grouvi.app.Theme.LINK_ATTACHMENT_TITLE_TOP_MARGIN
import im.grouvi.app.Theme.LINK_ATTACHMENT_TOP_MARGIN
import im.grouvi.app.Theme.MARGIN_ATTACHMENT_RIGHT_ARROW
import im.grouvi.app.Theme.MARGIN_CONTACT_ATTACHMENT_PHONE_RIGHT_MARGIN
import im.grouvi.app.Theme.MARGIN_TEXT_SIDE
import im.grouvi.app.Theme.MARGIN_VIDEO_META
import im.grouvi.app.Theme.PADDING_ATTACHMENT_OUTSIDE
import im.grouvi.app.Theme.PADDING_VIDEO_META_VERTICAL
import im.grouvi.app.Theme.PAYMENT_ATTACHMENT_PADDING
import im.grouvi.app.Theme.PAYMENT_STATE_TEXT_PADDING_PADDING
import im.grouvi.app.Theme.RADIUS_MEDIA_BUTTON
import im.grouvi.app.Theme.USER_AVATAR_SIZE
import im.grouvi.app.Theme.mediaButtonPaint
import im.grouvi.app.Theme.verticalSeparatorStrokePaint
import im.grouvi.app.entity.AttachmentCache
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ContentMessageCache
import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.AttachmentType.CONTACT
import im.grouvi.app.entity.attachment.AttachmentType.GROUP
import im.grouvi.app.entity.attachment.AttachmentType.LINK_PREVIEW
import im.grouvi.app.entity.attachment.AttachmentType.PAYMENT_REQUEST
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewType
import im.grouvi.app.entity.attachment.LinkPreviewType.GIF
import im.grouvi.app.entity.attachment.LinkPreviewType.IMAGE
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.helpers.LayoutHelper.dp
import im.grouvi.app.helpers.LayoutHelper.setDrawableBoundsCenter

/**
 * A sub-view drawn straight onto the parent view's canvas rather than a View of its own; its
 * position is x and y in parent coordinates, and invalidation requests are mapped back to the
 * parent.
 */
class AttachmentSubView(private val parent: View, private var context: Context) :
    ImageSubView(parent, context), CircularProgress.Invalidater {

    /**
     * Card width taken from the message cache; most draw methods use it as the card's right edge
     * instead of width.
     */
    private var contentWidth = 0
    /**
     * Vertical offset that centres the text block against a square image or avatar; it is set by
     * the group, user, contact and standard-link bind methods, and it goes negative when the text
     * is taller than the square.
     */
    private var topPartMargin = 0
    private var isMine = false
    private lateinit var cache: ContentMessageCache
    /**
     * Pre-built text layouts for this attachment, looked up by the attachment's hash code; when it
     * is null, every layout height reads as 0 and nothing is drawn for that text.
     */
    private var attachmentCache: AttachmentCache? = null
    /**
     * Second Drawee holder, used by the image and GIF preview holder; it is recreated on every
     * bind.
     */
    private lateinit var wildcardDraweeHolder: DraweeHolder<GenericDraweeHierarchy>
    private lateinit var imagePreviewHolder: PreviewImageHolder
    private lateinit var draweeControllerBuilder: PipelineDraweeControllerBuilder

    private var arrowRight: Drawable? = null
    private var groupAvatarSubView: GroupAvatarSubView? = null
    private var userAvatarSubView: UserAvatarSubView? = null
    private var topLevelDrawable: Drawable? = null
    private var articleIcon: Drawable? = null
    private var contactIcon: Drawable? = null
    private var phoneIcon: Drawable? = null
    /**
     * Status layout for payment cards, copied from the cache so that bindPayment and drawPayment
     * use the same layout.
     */
    private var stateText: StaticLayout? = null

    /**
     * Width of the video thumbnail; the play button centre and the duration label position are
     * derived from it.
     */
    private var videoImageWidth = 0
    /**
     * Top-left corner of the duration label, measured from the thumbnail's top-left corner and
     * computed in bindVideoLink.
     */
    private var metaX = 0
    private var metaY = 0

    private var isHighlighted = false

    /**
     * Read-and-clear: returns the highlight flag and resets it, so a second call right after a
     * true result returns false.
     */
    fun wasHighlighted(): Boolean {
        return if (isHighlighted) {
            isHighlighted = false
            true
        } else
            false
    }

    private var attachment: Attachment? = null

    fun bind(message: ContentMessage, attachment: Attachment, cache: ContentMessageCache, y: Int) {
        // The superclass bind runs first so that the shared holder and position are set before the
        // type-specific layout reads them.
        super.bind(y)

        this.cache = cache
        contentWidth = cache.width
        // The lookup key is attachment.hashCode(), so the cache must have been filled with the
        // same hash for this attachment or every layout comes back null.
        attachmentCache = cache.getAttachmentCache(attachment.hashCode())
        isMine = message.isMine

        // A fresh holder is made on each bind, so image state from the attachment shown before is
        // not carried over to the new one.
        wildcardDraweeHolder = DraweeHolder.create(
            GenericDraweeHierarchyBuilder(parent.resources).build(),
            context
        )

        arrowRight = Theme.ATTACHMENT_ARROW_RIGHT
        arrowRight?.setBounds(0, 0, arrowRight!!.intrinsicWidth, arrowRight!!.intrinsicHeight)

        // With the parent as drawable callback, async image loads can ask the parent to redraw;
        // shouldInvalidate then matches the drawable back to this sub-view.
        wildcardDraweeHolder.topLevelDrawable.callback = parent

        imagePreviewHolder =
            PreviewImageHolder(parent, wildcardDraweeHolder)

        // Passing the old controller lets Fresco reuse it when the video or standard-link bind
        // sets a new URI.
        draweeControllerBuilder =
            Fresco.newDraweeControllerBuilder()
                .setOldController(holder.controller)

        topLevelDrawable = holder.topLevelDrawable

        // Corner radius 0 gives square corners on the thumbnail shown by the main holder.
        holder.hierarchy.setRoundingParams(
            RoundingParams.fromCornersRadius(dp(0.0F).toFloat())
        )

        this.attachment = attachment
        contentWidth = cache.width

        // attachment and attachmentCache are assigned before this dispatch because every bind
        // method reads them; unknown types leave height and width as the superclass set them.
        when (attachment.type) {
            GROUP, AttachmentType.MESSAGE -> bindGroupLink()
            AttachmentType.USER -> bindUserLink()
            LINK_PREVIEW -> bindLink()
            PAYMENT_REQUEST -> bindPaymentRequest()
            AttachmentType.PAYMENT -> bindPayment()
            CONTACT -> bindContact()
            AttachmentType.ARTICLE -> bindArticleAttachment()
            else -> {}
        }
    }

    private fun bindLink() {
        // The cast assumes any LINK_PREVIEW attachment is a LinkPreviewAttachment; subtypes other
        // than video, image or GIF get the text card with an optional thumbnail.
        when ((attachment as LinkPreviewAttachment).subtype) {

            LinkPreviewType.VIDEO -> bindVideoLink()
            LinkPreviewType.GIF, LinkPreviewType.IMAGE -> bindImageLink()
            else -> bindAsStandardLink()
        }
    }

    fun unbind() {
        attachment = null
        userAvatarSubView?.unbind()
    }

    /**
     * Strict bounds: a tap on an edge misses, and the top PADDING_ATTACHMENT_OUTSIDE band is
     * excluded. With y=100, padding 8 and height 60, only taps with 108 < y < 160 count.
     */
    override fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {
        return x > this.x && x < contentWidth &&
                y > this.y + PADDING_ATTACHMENT_OUTSIDE && y < this.y + height
    }

    /**
     * Returns true if the drawable belongs to the superclass, either avatar sub-view or the second
     * holder, so the parent redraws only for drawables this view paints.
     */
    override fun shouldInvalidate(drawable: Drawable): Boolean {
        return if (super.shouldInvalidate(drawable) ||
            userAvatarSubView != null && userAvatarSubView!!.shouldInvalidate(drawable) ||
            groupAvatarSubView != null && groupAvatarSubView!!.shouldInvalidate(drawable))
            true
        else drawable === wildcardDraweeHolder.topLevelDrawable

    }

    /**
     * Attach and detach are forwarded to the Drawee holders so that they start and stop image
     * loading along with the view.
     */
    public override fun onAttach() {
        super.onAttach()

        userAvatarSubView?.onAttach()
        wildcardDraweeHolder.onAttach()
    }

    public override fun onDetach() {
        super.onDetach()

        userAvatarSubView?.onDetach()
        wildcardDraweeHolder.onDetach()
    }

    /**
     * Routes a tap to the listener based on the bound attachment's type; nothing happens when no
     * attachment is bound.
     */
    fun handleClick(message: ContentMessage, listener: ChatItem.Listener) {
        when (attachment?.type) {
            GROUP, AttachmentType.MESSAGE, AttachmentType.USER, CONTACT -> {
                listener.onClickAttachment(attachment)
            }
            AttachmentType.ARTICLE -> listener.onArticleAttachmentClick(message)
            PAYMENT_REQUEST -> listener.onPaymentButtonClick(message)
            LINK_PREVIEW -> when ((attachment as LinkPreviewAttachment).subtype) {
                GIF, IMAGE -> {
                    // For image and GIF previews, nothing happens after a failed download;
                    // otherwise the preview holder handles the tap first, and the listener is
                    // called only if onClick returns false.
                    if (!imagePreviewHolder.isDownloadFailed() && !imagePreviewHolder.onClick())
                        listener.onClickAttachment(attachment)
                }
                else -> handleLink(message, listener)
            }
            else -> {}
        }
    }

    /**
     * Video previews open inline; any other subtype opens its URL externally, and a null URL makes
     * the tap do nothing.
     */
    private fun handleLink(message: ContentMessage, listener: ChatItem.Listener) {
        if ((attachment as LinkPreviewAttachment).subtype == LinkPreviewType.VIDEO)
            listener.openInlineVideo(message)
        else
            (attachment as LinkPreviewAttachment).url?.let { listener.openExternalLink(it, null) }
    }

    /**
     * The MESSAGE type also comes here, so its attachment must be a GroupAttachment or the cast
     * below throws.
     */
    private fun bindGroupLink() {
        val titleHeight = attachmentCache?.titleLayout?.height ?: 0
        val subTitleHeight = attachmentCache?.subTitleLayout?.height ?: 0
        val totalTextHeight = titleHeight + subTitleHeight

        groupAvatarSubView = GroupAvatarSubView(parent, context)
        groupAvatarSubView?.bind(
            attachmentCache?.groupAvatarLettersLayout,
            (attachment as GroupAttachment).group
        )

        // Centres the title plus subtitle beside the avatar; for example, avatar 48, title 20 and
        // subtitle 16 give (48 - 36) / 2 = 6.
        topPartMargin = (GROUP_AVATAR_SIZE - totalTextHeight) / 2

        // Card height is the avatar plus outside padding above and below, whatever the text
        // height.
        height = GROUP_AVATAR_SIZE + PADDING_ATTACHMENT_OUTSIDE * 2

        arrowRight = Theme.ATTACHMENT_ARROW_RIGHT
        arrowRight?.setBounds(0, 0, arrowRight!!.intrinsicWidth, arrowRight!!.intrinsicHeight)
    }

    /**
     * Same layout as the group card, using the user avatar size and a UserAvatarSubView instead.
     */
    private fun bindUserLink() {
        val titleHeight = attachmentCache?.titleLayout?.height ?: 0
        val subTitleHeight = attachmentCache?.subTitleLayout?.height ?: 0
        val totalTextHeight = titleHeight + subTitleHeight

        userAvatarSubView = UserAvatarSubView(parent, context)
        userAvatarSubView?.bind(
            attachmentCache?.userAvatarLettersLayout, (attachment as UserAttachment).user, 0
        )

        topPartMargin = (USER_AVATAR_SIZE - totalTextHeight) / 2

        height = USER_AVATAR_SIZE + PADDING_ATTACHMENT_OUTSIDE * 2

        arrowRight = Theme.ATTACHMENT_ARROW_RIGHT
        arrowRight?.setBounds(0, 0, arrowRight!!.intrinsicWidth, arrowRight!!.intrinsicHeight)
    }

    /**
     * Uses the group card's geometry, with the contact icon forced to a GROUP_AVATAR_SIZE square
     * in place of an avatar and a phone icon kept at its own size.
     */
    private fun bindContact() {
        contactIcon = Theme.ATTACHMENT_CONTACT_ICON
        contactIcon?.setBounds(0, 0, GROUP_AVATAR_SIZE, GROUP_AVATAR_SIZE)

        phoneIcon = Theme.ATTACHMENT_PHONE_ICON
        phoneIcon?.setBounds(0, 0, phoneIcon!!.intrinsicWidth, phoneIcon!!.intrinsicHeight)

        val titleHeight = attachmentCache?.titleLayout?.height ?: 0
        val subTitleHeight = attachmentCache?.subTitleLayout?.height ?: 0
        val totalTextHeight = titleHeight + subTitleHeight

        topPartMargin = (GROUP_AVATAR_SIZE - totalTextHeight) / 2

        height = GROUP_AVATAR_SIZE + PADDING_ATTACHMENT_OUTSIDE * 2

        arrowRight = Theme.ATTACHMENT_ARROW_RIGHT
        arrowRight?.setBounds(0, 0, arrowRight!!.intrinsicWidth, arrowRight!!.intrinsicHeight)
    }

    /**
     * Image and GIF previews take their size from the message cache's scaled dimensions, not from
     * contentWidth.
     */
    private fun bindImageLink() {
        width = cache.scaledWidth
        height = cache.scaledHeight

        imagePreviewHolder.bind(
            attachment as ImagePreviewAttachment, cache.scaledWidth, cache.scaledHeight,
            attachmentCache
        )

        // Square corners and a border of width 0 on the second holder used by the preview.
        wildcardDraweeHolder.hierarchy
            .setRoundingParams(RoundingParams.fromCornersRadius(0.0F).setBorder(COLOR_MEDIA_BORDER, 0.0F))
    }

    /**
     * Height stacks: top padding, site name, title, the title margin, one description margin, then
     * the description plus another margin if present, then the thumbnail. With padding 8, site 14,
     * title 20, margins 4 and 6, no description and thumbnail 180, the height is 232.
     */
    private fun bindVideoLink() {
        height = ATTACHMENT_PADDING_TOP
        val siteNameHeight = attachmentCache?.siteNameLayout?.height ?: 0
        height += siteNameHeight + (attachmentCache?.titleLayout?.height ?: 0)
        height += LINK_ATTACHMENT_TITLE_TOP_MARGIN + LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN

        attachmentCache?.linkDescriptionLayout?.let { linkDescriptionLayout ->
            height += linkDescriptionLayout.height + LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN
        }

        height += HEIGHT_LINK_PREVIEW_VIDEO_IMAGE
        // The thumbnail spans the full card width.
        width = contentWidth
        videoImageWidth = width

        // The cast assumes video link previews are VideoPreviewAttachment instances.
        draweeControllerBuilder.setUri((attachment as VideoPreviewAttachment).imageUrl)
        holder.controller = draweeControllerBuilder.build()

        // Bounds are local to the thumbnail's top-left corner; drawVideoLink moves the canvas
        // there before drawing.
        topLevelDrawable?.setBounds(0, 0, videoImageWidth, HEIGHT_LINK_PREVIEW_VIDEO_IMAGE)

        attachmentCache?.let {cache ->
            cache.videoLinkDurationLayout?.let {
                // Places the duration label in the thumbnail's bottom-right corner: with thumbnail
                // width 300, meta margin 8, meta padding 6 and text width 40, metaX = 246.
                metaX = videoImageWidth - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META -
                        it.getLineWidth(0).toInt()

                // Uses the vertical meta padding and the layout height so that the label sits
                // above the bottom margin.
                metaY = HEIGHT_LINK_PREVIEW_VIDEO_IMAGE - MARGIN_VIDEO_META -
                        PADDING_VIDEO_META_VERTICAL - it.height
            }
        }
    }

    /**
     * Shared by link previews and articles: the safe casts pick whichever type carries imageUrl,
     * and with neither the card is text only.
     */
    private fun bindAsStandardLink() {
        height = attachmentCache?.siteNameLayout?.height ?: 0
        height += attachmentCache?.titleLayout?.height ?: 0

        val imageUrl = (attachment as? LinkPreviewAttachment)?.imageUrl
            ?: (attachment as? ArticleAttachment)?.imageUrl

        // With an image, the text is centred against the square thumbnail and the block height
        // becomes the square; for example, site 14 plus title 20 is 34, so topPartMargin = (48 -
        // 34) / 2 = 7 and height = 48.
        imageUrl?.let {
            draweeControllerBuilder.setUri(it)
            holder.controller = draweeControllerBuilder.build()

            topLevelDrawable?.setBounds(0, 0, GROUP_AVATAR_SIZE, GROUP_AVATAR_SIZE)
            topPartMargin = (GROUP_AVATAR_SIZE - height) / 2
            height = GROUP_AVATAR_SIZE
        }

        // Adds the gap above the card and the inner text margin on the top and bottom.
        height += LINK_ATTACHMENT_TOP_MARGIN + MARGIN_TEXT_SIDE * 2

        attachmentCache?.let {
            // A card without a description keeps the height computed so far.
            if (it.linkDescriptionLayout == null) return@let
            height += it.linkDescriptionLayout!!.height + LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN
        }
    }

    /**
     * Payment request buttons are only the title plus outside padding above and below.
     */
    private fun bindPaymentRequest() {
        height = PADDING_ATTACHMENT_OUTSIDE * 2 + (attachmentCache?.titleLayout?.height ?: 0)
    }

    private fun bindPayment() {
        // The payment card stacks the title and the status layout between equal paddings; the
        // status height reads as 0 when there is no status layout.
        stateText = attachmentCache?.statusSentLayout
        height = PAYMENT_ATTACHMENT_PADDING * 2 + (attachmentCache?.titleLayout?.height ?: 0)
        height += stateText?.height ?: 0
    }

    private fun bindArticleAttachment() {
        // The article card is a standard link card with a "read more" button band added at the
        // bottom; drawArticleReadMore finds that band by measuring up from the card's bottom.
        bindAsStandardLink()
        height += PADDING_ATTACHMENT_OUTSIDE * 2 + ATTACHMENT_BUTTON_PADDING_BOTTOM +
                (attachmentCache?.buttonLayout?.height ?: 0)

        articleIcon = Theme.ATTACHMENT_ARTICLE_ICON
        articleIcon?.setBounds(0, 0, articleIcon!!.intrinsicWidth, articleIcon!!.intrinsicHeight)
    }

    /**
     * This must match the dispatch in bind, since each draw method reads the height, offsets and
     * drawables that its bind method set.
     */
    override fun drawInternal(canvas: Canvas) {
        when (attachment?.type) {
            GROUP, AttachmentType.MESSAGE -> drawGroupLink(canvas)
            AttachmentType.USER -> drawUserLink(canvas)
            LINK_PREVIEW -> drawLink(canvas)
            PAYMENT_REQUEST -> drawPaymentRequest(canvas)
            AttachmentType.PAYMENT -> drawPayment(canvas)
            CONTACT -> drawContact(canvas)
            AttachmentType.ARTICLE -> drawArticleAttachment(canvas)
            else -> {}
        }
    }

    private fun drawLink(canvas: Canvas) {
        when ((attachment as LinkPreviewAttachment).subtype) {
            LinkPreviewType.VIDEO -> drawVideoLink(canvas)
            LinkPreviewType.IMAGE, LinkPreviewType.GIF -> drawImageLink(canvas)
            else -> drawAsStandardLink(canvas)
        }
    }

    private fun drawArticleAttachment(canvas: Canvas) {
        drawAsStandardLink(canvas)
        drawArticleReadMore(canvas)
    }

    /**
     * The outer save count lets one restoreToCount undo both the card translation and the nested
     * save made below.
     */
    private fun drawGroupLink(canvas: Canvas) {
        val count = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        canvas.drawRect(
            0.0F, 0.0F, contentWidth.toFloat(), height.toFloat(),
            if (isClicked || isHighlighted) Theme.clickHighlightPaint
            else Theme.wildcardBackgroundPaint
        )

        // The nested save puts the avatar and the text in their own coordinate space, so the arrow
        // below is placed from the card origin.
        canvas.save()
        canvas.translate(
            ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat(),
            ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat()
        )

        groupAvatarSubView?.draw(canvas)

        canvas.translate(
            (GROUP_AVATAR_SIZE + ATTACHMENT_AVATAR_RIGHT_PADDING).toFloat(),
            topPartMargin.toFloat()
        )

        attachmentCache?.titleLayout?.draw(canvas)
        // The subtitle starts right under the title; a missing title gives an offset of 0.
        canvas.translate(0.0F, attachmentCache?.titleLayout?.height?.toFloat() ?: 0.0F)
        attachmentCache?.subTitleLayout?.draw(canvas)

        canvas.restore()

        // The arrow sits MARGIN_ATTACHMENT_RIGHT_ARROW in from the right edge and is centred
        // vertically on the card height.
        canvas.translate(
            (contentWidth - MARGIN_ATTACHMENT_RIGHT_ARROW).toFloat(),
            ((height - (arrowRight?.intrinsicHeight ?: 0)) / 2).toFloat()
        )
        arrowRight?.draw(canvas)

        canvas.restoreToCount(count)
    }

    private fun drawUserLink(canvas: Canvas) {
        val count = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        canvas.drawRect(
            0.0F, 0.0F, contentWidth.toFloat(), height.toFloat(),
            if (isClicked || isHighlighted) Theme.clickHighlightPaint
            else Theme.wildcardBackgroundPaint
        )

        canvas.save()
        canvas.translate(
            ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat(),
            ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat()
        )

        userAvatarSubView?.draw(canvas)

        canvas.translate(
            (USER_AVATAR_SIZE + ATTACHMENT_AVATAR_RIGHT_PADDING).toFloat(),
            topPartMargin.toFloat()
        )

        attachmentCache?.titleLayout?.draw(canvas)
        canvas.translate(0.0F, attachmentCache?.titleLayout?.height?.toFloat() ?: 0.0F)
        attachmentCache?.subTitleLayout?.draw(canvas)

        canvas.restore()

        canvas.translate(
            (contentWidth - MARGIN_ATTACHMENT_RIGHT_ARROW).toFloat(),
            ((height - (arrowRight?.intrinsicHeight ?: 0)) / 2).toFloat()
        )
        arrowRight?.draw(canvas)

        canvas.restoreToCount(count)
    }

    private fun drawContact(canvas: Canvas) {
        val count = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        canvas.drawRect(
            0.0F, 0.0F, contentWidth.toFloat(), height.toFloat(),
            if (isClicked || isHighlighted) Theme.clickHighlightPaint
            else Theme.wildcardBackgroundPaint
        )

        canvas.save()
        canvas.translate(
            ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat(),
            ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat()
        )

        contactIcon?.draw(canvas)

        // Contact text starts 2dp above the centred position, and a 4dp gap is added between title
        // and subtitle, so the block is not exactly centred.
        canvas.translate(
            (GROUP_AVATAR_SIZE + ATTACHMENT_AVATAR_RIGHT_PADDING).toFloat(),
            (topPartMargin - dp(2.0F)).toFloat()
        )

        attachmentCache?.titleLayout?.draw(canvas)
        canvas.translate(0.0F, ((attachmentCache?.titleLayout?.height ?: 0) + dp(4.0F)).toFloat())
        attachmentCache?.subTitleLayout?.draw(canvas)

        canvas.restore()

        // The phone icon is right-aligned with its own margin and centred vertically.
        canvas.translate(
            (contentWidth - (phoneIcon?.intrinsicWidth ?: 0) -
                    MARGIN_CONTACT_ATTACHMENT_PHONE_RIGHT_MARGIN).toFloat(),
            ((height - (phoneIcon?.intrinsicHeight ?: 0)) / 2).toFloat()
        )

        phoneIcon?.draw(canvas)

        canvas.restoreToCount(count)
    }

    private fun drawImageLink(canvas: Canvas) {
        val count = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        // The background uses width, which bindImageLink set to the scaled image width, not
        // contentWidth.
        canvas.drawRect(
            0.0F, 0.0F, width.toFloat(), height.toFloat(),
            if (isClicked || isHighlighted) Theme.clickHighlightPaint
            else Theme.wildcardBackgroundPaint
        )
        imagePreviewHolder.draw(canvas)

        canvas.restoreToCount(count)
    }

    private fun drawVideoLink(canvas: Canvas) {
        val count = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        // The background covers only the text area above the thumbnail, which is the card height
        // minus the thumbnail height.
        canvas.drawRect(
            0.0F, 0.0F, contentWidth.toFloat(),
            (height - HEIGHT_LINK_PREVIEW_VIDEO_IMAGE).toFloat(),
            if (isClicked || isHighlighted) Theme.clickHighlightPaint
            else Theme.wildcardBackgroundPaint
        )

        canvas.drawLine(
            0.0F, 0.0F, contentWidth.toFloat(), 0.0F,
            Theme.wildcardStrokePaint
        )
        // The text stacking below follows the same order and margins that bindVideoLink added to
        // height.
        canvas.translate(MARGIN_TEXT_SIDE.toFloat(), ATTACHMENT_PADDING_TOP.toFloat())

        attachmentCache?.siteNameLayout?.draw(canvas)

        val siteNameHeight = attachmentCache?.siteNameLayout?.height ?: 0
        canvas.translate(0.0F, (siteNameHeight + LINK_ATTACHMENT_TITLE_TOP_MARGIN).toFloat())

        attachmentCache?.titleLayout?.draw(canvas)

        canvas.translate(
            0.0F,
            ((attachmentCache?.titleLayout?.height ?: 0) + LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN).toFloat()
        )

        attachmentCache?.linkDescriptionLayout?.let {
            it.draw(canvas)
            canvas.translate(
                0.0F,
                (it.height + LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN).toFloat()
            )
        }

        if ((attachment as VideoPreviewAttachment).imageUrl != null) {
            // Undoing the side margin lets the thumbnail start at the card's left edge, lined up
            // with the full-width bounds set in bind.
            canvas.translate(-MARGIN_TEXT_SIDE.toFloat(), 0.0F)

            holder.topLevelDrawable.draw(canvas)
            drawPlayButton(canvas)

            attachmentCache?.videoLinkDurationLayout?.let {
                // metaX and metaY are relative to the thumbnail origin, and the canvas is still
                // there at this point.
                canvas.translate(metaX.toFloat(), metaY.toFloat())

                attachmentCache?.videoLinkBackground?.draw(canvas)

                it.draw(canvas)
            }
        }

        canvas.restoreToCount(count)
    }

    private fun drawAsStandardLink(canvas: Canvas) {
        val count = canvas.save()
        // The card starts LINK_ATTACHMENT_TOP_MARGIN below y, so its bottom edge is the height
        // less that margin.
        canvas.translate(x.toFloat(), (y + LINK_ATTACHMENT_TOP_MARGIN).toFloat())

        val cardBottom = (height - LINK_ATTACHMENT_TOP_MARGIN).toFloat()
        canvas.drawRect(
            0.0F, 0.0F, contentWidth.toFloat(), cardBottom,
            if (isClicked || isHighlighted) Theme.clickHighlightPaint
            else Theme.wildcardBackgroundPaint
        )

        canvas.drawLine(
            0.0F, 0.0F, contentWidth.toFloat(), 0.0F,
            Theme.wildcardStrokePaint
        )
        canvas.drawLine(
            0.0F, cardBottom, contentWidth.toFloat(), cardBottom,
            Theme.wildcardStrokePaint
        )

        canvas.translate(MARGIN_TEXT_SIDE.toFloat(), MARGIN_TEXT_SIDE.toFloat())
        // This save marks the inset origin so that a description can return to the left column
        // below the thumbnail.
        canvas.save()

        val imageUrl = (attachment as? LinkPreviewAttachment)?.imageUrl
            ?: (attachment as? ArticleAttachment)?.imageUrl

        imageUrl?.let {
            holder.topLevelDrawable.draw(canvas)

            // Moves the text column to the right of the thumbnail and the separator line, then
            // down by topPartMargin to centre it.
            canvas.translate(
                (GROUP_AVATAR_SIZE + LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_LEFT_PADDING).toFloat(),
                0.0F
            )

            canvas.drawRect(
                0.0F, 0.0F, LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_WIDTH.toFloat(),
                GROUP_AVATAR_SIZE.toFloat(), verticalSeparatorStrokePaint
            )

            canvas.translate(
                LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_RIGHT_PADDING.toFloat(),
                topPartMargin.toFloat()
            )
        }

        attachmentCache?.siteNameLayout?.draw(canvas)

        val siteNameHeight = attachmentCache?.siteNameLayout?.height ?: 0
        canvas.translate(0.0F, (siteNameHeight + LINK_ATTACHMENT_TITLE_TOP_MARGIN).toFloat())

        attachmentCache?.titleLayout?.draw(canvas)

        attachmentCache?.linkDescriptionLayout?.let {
            // With a thumbnail, the restore returns to the inset origin and moves down one
            // thumbnail height; without one, the canvas moves down by the title height, since it
            // is already below the site name.
            imageUrl?.let {_ ->
                canvas.restore()
                canvas.translate(0.0F, GROUP_AVATAR_SIZE.toFloat())
            } ?: canvas.translate(0.0F, (attachmentCache?.titleLayout?.height ?: 0).toFloat())

            canvas.translate(0.0F, Theme.LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN.toFloat())
            it.draw(canvas)
        }

        // Also pops the inner save when the restore above was skipped because there was no
        // description.
        canvas.restoreToCount(count)
    }

    private fun drawPaymentRequest(canvas: Canvas) {
        canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        // The fill rectangle sits inside the border stroke on every side, so the fill does not
        // cover the border.
        val contentRect = RectF(
            (ATTACHMENT_BUTTON_BORDER_WIDTH + 0 + ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(),
            (ATTACHMENT_BUTTON_BORDER_WIDTH + 0).toFloat(),
            (contentWidth - ATTACHMENT_BUTTON_BORDER_WIDTH - ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(),
            (height - ATTACHMENT_BUTTON_BORDER_WIDTH).toFloat()
        )

        val borderRect = RectF(
            ATTACHMENT_BUTTON_SIDE_MARGIN.toFloat(), 0.0F,
            (contentWidth - ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(), height.toFloat()
        )

        canvas.drawRoundRect(
            borderRect, ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
            ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(), Theme.attachmentButtonStrokePaint
        )

        // The fill is drawn when pressed or when the message is not the user's own; an own message
        // that is not pressed shows only the border.
        if (isClicked) {
            canvas.drawRoundRect(
                contentRect, ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                if (isMine) Theme.attachmentButtonHighlightedMinePaint
                else Theme.attachmentButtonHighlightedPaint
            )
        } else if (!isMine) {
            canvas.drawRoundRect(
                contentRect, ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                Theme.attachmentButtonPaint
            )
        }

        // Centres the title from its first line width: with contentWidth 300 and a line width of
        // 120, the offset is 150 - 60 = 90.
        canvas.translate(
            (contentWidth / 2 - (attachmentCache?.titleLayout?.getLineWidth(0) ?: 0.0F) / 2),
            ATTACHMENT_BUTTON_PADDING.toFloat()
        )

        attachmentCache?.titleLayout?.draw(canvas)
        canvas.restore()
    }

    private fun drawPayment(canvas: Canvas) {
        canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        canvas.drawRect(
            0.0F, 0.0F, contentWidth.toFloat(), height.toFloat(),
            if (isClicked || isHighlighted) Theme.clickHighlightPaint
            else Theme.wildcardBackgroundPaint
        )

        // The inner save lets the status text be placed from the card origin after the title is
        // drawn.
        canvas.save()

        canvas.translate(
            (contentWidth / 2 - (attachmentCache?.titleLayout?.getLineWidth(0) ?: 0.0F) / 2),
            PAYMENT_ATTACHMENT_PADDING.toFloat()
        )

        attachmentCache?.titleLayout?.draw(canvas)
        canvas.restore()

        // The status text is centred like the title and placed below it by the title height plus
        // the status padding, measured from the card's top.
        canvas.translate(
            contentWidth / 2 - (stateText?.getLineWidth(0) ?: 0.0F) / 2,
            ((attachmentCache?.titleLayout?.height ?: 0) +
                    PAYMENT_STATE_TEXT_PADDING_PADDING).toFloat()
        )

        stateText?.draw(canvas)
        canvas.restore()
    }

    private fun drawPlayButton(canvas: Canvas) {
        // The play button centre is half of the thumbnail width less outside padding: with a width
        // of 300 and padding 8, it is at x = 146, half the thumbnail height down.
        canvas.drawCircle(
            ((videoImageWidth - PADDING_ATTACHMENT_OUTSIDE) / 2).toFloat(),
            (HEIGHT_LINK_PREVIEW_VIDEO_IMAGE / 2).toFloat(),
            RADIUS_MEDIA_BUTTON.toFloat(),
            mediaButtonPaint
        )

        Theme.PLAY_ICON?.let {
            setDrawableBoundsCenter(
                it, (videoImageWidth - PADDING_ATTACHMENT_OUTSIDE) / 2,
                HEIGHT_LINK_PREVIEW_VIDEO_IMAGE / 2
            )
            it.draw(canvas)
        }
    }

    /**
     * The button's top is the card bottom less the button band: with height 200, button text 20,
     * padding 8 and bottom padding 6, it starts 158 below y.
     */
    private fun drawArticleReadMore(canvas: Canvas) {
        canvas.save()
        canvas.translate(
            x.toFloat(),
            (y + (height - ((attachmentCache?.buttonLayout?.height ?: 0) +
                    PADDING_ATTACHMENT_OUTSIDE * 2) - ATTACHMENT_BUTTON_PADDING_BOTTOM)).toFloat()
        )

        val contentRect = RectF(
            (ATTACHMENT_BUTTON_BORDER_WIDTH + 0 + ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(),
            (ATTACHMENT_BUTTON_BORDER_WIDTH + 0).toFloat(),
            (contentWidth - ATTACHMENT_BUTTON_BORDER_WIDTH - ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(),
            (((attachmentCache?.buttonLayout?.height ?: 0)
                    + PADDING_ATTACHMENT_OUTSIDE * 2) - ATTACHMENT_BUTTON_BORDER_WIDTH).toFloat()
        )

        val borderRect = RectF(
            ATTACHMENT_BUTTON_SIDE_MARGIN.toFloat(), 0.0F,
            (contentWidth - ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(),
            ((attachmentCache?.buttonLayout?.height ?: 0) + PADDING_ATTACHMENT_OUTSIDE * 2).toFloat()
        )

        canvas.drawRoundRect(
            borderRect, ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
            ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(), Theme.attachmentButtonStrokePaint
        )

        if (isClicked)
            canvas.drawRoundRect(
                contentRect, ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                if (isMine) Theme.attachmentButtonHighlightedMinePaint
                else Theme.attachmentButtonHighlightedPaint
            )

        // Center the icon and the button text together horizontally
        canvas.translate(
            contentWidth / 2 - ((articleIcon?.intrinsicWidth ?: 0) +
                    ATTACHMENT_BUTTON_ICON_PADDING_RIGHT + (attachmentCache?.buttonLayout?.getLineWidth(0)
                ?: 0.0F)) / 2,
            ATTACHMENT_BUTTON_PADDING.toFloat()
        )

        articleIcon?.draw(canvas)

        // The button text starts after the icon width and the icon gap.
        canvas.translate(
            (articleIcon?.intrinsicWidth ?: 0) + ATTACHMENT_BUTTON_ICON_PADDING_RIGHT.toFloat(),
            0.0F
        )

        attachmentCache?.buttonLayout?.draw(canvas)
        canvas.restore()
    }

    /**
     * Converts rectangles from local coordinates to parent coordinates: a local (0, 0, 10, 10) at
     * x=16, y=200 becomes (16, 200, 26, 210).
     */
    public override fun invalidate(left: Int, top: Int, right: Int, bottom: Int) {
        parent.invalidate(left + x, top + y, right + x, bottom + y)
    }
}
