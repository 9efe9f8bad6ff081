/*
 * Builds, once per attachment, the StaticLayouts and background drawable that attachment views
 * draw, so drawing needs no text measuring. The constructor picks layouts by the attachment's
 * runtime kind and leaves every other field null, so a drawer tells which parts to draw by
 * checking for null. Widths come from Theme constants: a row beside an avatar, a full-width card,
 * or a button inset on both sides.
 */
package im.grouvi.app.entity

import android.graphics.drawable.Drawable
import android.text.StaticLayout

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.MessageAttachment
import im.grouvi.app.entity.attachment.PaymentAttachment
import im.grouvi.app.entity.attachment.PaymentRequestAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.helpers.LayoutHelper

/**
 * The labels drawn over and beside an attachment, laid out once: the badge of a GIF; a video's duration and size, which
 * the chat row sets; the title and subtitle of a group, forwarded message, user or contact row; a link or article card's
 * site, title and description, and an article's button; a payment's amount and state.
 */
class AttachmentCache(attachment: Attachment) {
    /**
     * Built only for an image preview flagged as GIF: the fixed label in one line within 40dp.
     */
    val gifTextLayout: StaticLayout? = (attachment as? ImagePreviewAttachment)?.takeIf { it.isGif }
        ?.let { LayoutHelper.generateStaticLayout("GIF", Theme.videoMetaPaint, LayoutHelper.dp(40f), 1) }
    var videoDurationMetaLayout: StaticLayout? = null
    var videoSizeMetaLayout: StaticLayout? = null

    /**
     * Shared across kinds: titleLayout holds a row title, a card title or a payment amount,
     * depending on the attachment.
     */
    var titleLayout: StaticLayout? = null
    var subTitleLayout: StaticLayout? = null
    var groupAvatarLettersLayout: StaticLayout? = null
    var userAvatarLettersLayout: StaticLayout? = null
    var siteNameLayout: StaticLayout? = null
    var linkDescriptionLayout: StaticLayout? = null
    var videoLinkDurationLayout: StaticLayout? = null
    var videoLinkBackground: Drawable? = null
    var statusSentLayout: StaticLayout? = null
    var buttonLayout: StaticLayout? = null

    init {
        // Text width in a row: the content width less the avatar, its margin and padding, and the
        // right arrow's margin.
        val rowWidth = Theme.CONTENT_WIDTH - Theme.ATTACHMENT_GROUP_AVATAR_MARGIN - Theme.GROUP_AVATAR_SIZE -
                Theme.ATTACHMENT_AVATAR_RIGHT_PADDING - Theme.MARGIN_ATTACHMENT_RIGHT_ARROW
        // Each line is cut to one line at rowWidth; the subtitle is passed as is, even when null.
        fun row(title: CharSequence?, subtitle: CharSequence?) {
            titleLayout = LayoutHelper.generateStaticLayout(title, Theme.wildcardTitlePaint, rowWidth, 1)
            subTitleLayout = LayoutHelper.generateStaticLayout(subtitle, Theme.wildcardGroupCountPaint, rowWidth, 1)
        }
        // The name's initials in one line, as wide as the avatar they are drawn on.
        fun letters(name: String, size: Int) = LayoutHelper.generateStaticLayout(ContentMessageCache.initials(name), Theme.avatarTextPaint, size, 1)
        // Site and title are skipped when null, the description also when empty. Site and title
        // sit beside the image in one and two lines; the description spans the whole card in up to
        // three.
        fun card(site: String?, title: String?, description: String?, image: String?) {
            val width = Theme.CONTENT_WIDTH - Theme.MARGIN_TEXT_SIDE * 2
            // With an image, the thumbnail and its separator line with paddings are taken off; a
            // video preview passes null and keeps the full width.
            val besideImage = width - if (image == null) 0 else Theme.GROUP_AVATAR_SIZE + Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_LEFT_PADDING +
                    Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_WIDTH + Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_RIGHT_PADDING
            siteNameLayout = site?.let { LayoutHelper.generateStaticLayout(it, Theme.wildcardSiteNamePaint, besideImage, 1) }
            titleLayout = title?.let { LayoutHelper.generateStaticLayout(it, Theme.wildcardTitlePaint, besideImage, 2) }
            linkDescriptionLayout = description?.takeIf { it.isNotEmpty() }?.let { LayoutHelper.generateStaticLayout(it, Theme.wildcardDescriptionPaint, width, 3) }
        }
        // Content width less the button's side margin and padding on both sides, used for the
        // article button and payment labels.
        val buttonWidth = Theme.CONTENT_WIDTH - (Theme.ATTACHMENT_BUTTON_SIDE_MARGIN + Theme.ATTACHMENT_BUTTON_PADDING) * 2
        // The first matching branch wins, so a subclass must be listed before its base; the image
        // preview branch adds nothing beyond gifTextLayout.
        when (attachment) {
            is MessageAttachment -> {
                row(attachment.group.displayTitle, attachment.message?.getPreviewTextSpannable(R.color.grey, R.color.blue, Theme.wildcardGroupCountPaint))
                groupAvatarLettersLayout = letters(attachment.group.displayTitle, Theme.GROUP_AVATAR_SIZE)
            }
            is GroupAttachment -> {
                row(attachment.group.displayTitle, attachment.group.membersCountText)
                groupAvatarLettersLayout = letters(attachment.group.displayTitle, Theme.GROUP_AVATAR_SIZE)
            }
            is UserAttachment -> {
                row(attachment.user.fullName, attachment.user.lastSeenString)
                userAvatarLettersLayout = letters(attachment.user.fullName, Theme.USER_AVATAR_SIZE)
            }
            is ContactAttachment -> row(attachment.name, attachment.phone)
            is VideoPreviewAttachment -> {
                card(attachment.siteName, attachment.title, attachment.description, null)
                // Only a positive duration in seconds gets a label, as m:ss, e.g. 125 gives
                // "2:05"; minutes are never folded into hours, so 3725 gives "62:05".
                videoLinkDurationLayout = attachment.duration.takeIf { it > 0 }?.let {
                    LayoutHelper.generateStaticLayout(String.format("%d:%02d", it / 60, it % 60), Theme.wildcardVideoDurationPaint, Theme.CONTENT_WIDTH, 1)
                }?.also {
                    // The rounded background exists only with the duration label; its bounds are
                    // relative to the label's origin, padded around the first line's width and the
                    // layout height.
                    videoLinkBackground = App.d(R.drawable.rounded_corner_bg)
                    videoLinkBackground?.setBounds(-Theme.PADDING_VIDEO_META, -Theme.PADDING_VIDEO_META_VERTICAL,
                            it.getLineWidth(0).toInt() + Theme.PADDING_VIDEO_META, it.height + Theme.PADDING_VIDEO_META_VERTICAL)
                }
            }
            is ImagePreviewAttachment -> {}
            is LinkPreviewAttachment -> card(attachment.siteName, attachment.title, attachment.description, attachment.imageUrl)
            is ArticleAttachment -> {
                card(attachment.siteName, attachment.title, attachment.description, attachment.imageUrl)
                buttonLayout = LayoutHelper.generateStaticLayout(App.s(R.string.attachment_read_more), Theme.articleReadMoreTextPaint, buttonWidth, 1)
            }
            is PaymentRequestAttachment ->
                titleLayout = LayoutHelper.generateStaticLayout(App.s(R.string.attachment_pay, attachment.amountText), Theme.paymentTextPaint, buttonWidth, 1)
            is PaymentAttachment -> {
                // The amount stands in the title slot, and the state line is always the fixed
                // "sent" string, whatever the payment holds.
                titleLayout = LayoutHelper.generateStaticLayout(attachment.amountText, Theme.paymentSumTextPaint, buttonWidth, 1)
                statusSentLayout = LayoutHelper.generateStaticLayout(App.s(R.string.attachment_payment_sent), Theme.wildcardPaymentStateTextPaint, buttonWidth, 1)
            }
        }
    }
}
