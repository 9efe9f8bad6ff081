/*
 * Measures everything a chat row draws once per message, so the adapter only draws: text layouts,
 * sizes and drawables are held as properties. MessageCache ties each cache to its message's server
 * id and the adapter's view type; EventMessageCache lays out a centred event line and
 * ContentMessageCache a bubble. ContentMessageCache's properties are set in declaration order: the
 * text, name and time layouts come first, then timeWidth and width from them, then the reply
 * layouts and the linked picture's size from width. Moving a property above one it reads leaves it
 * reading 0 or null.
 */
package im.grouvi.app.entity

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Layout
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.format.DateFormat
import android.text.util.Linkify

import im.grouvi.app.App
import im.grouvi.app.Theme
import im.grouvi.app.adapters.MessagesAdapter
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.emoji.EmojiManager

/** What a row of a chat draws, measured once per message. */
abstract class MessageCache(val message: Message) {
    abstract val viewType: Int
    /**
     * Messages whose serverId is still the default 0 all share this id.
     */
    val itemId: Long get() = message.serverId
}

/** A centred event line: its text laid out at most WIDTH_EVENT wide, and the width it takes. */
class EventMessageCache(message: Message) : MessageCache(message) {
    override val viewType get() = MessagesAdapter.viewTypeEvent
    /**
     * A null text becomes an empty layout, so this is never null and the !! below cannot throw.
     */
    val textLayout: StaticLayout? = StaticLayout(message.text.orEmpty(), Theme.eventPaint, Theme.WIDTH_EVENT,
            Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
    val layoutWidth = (0 until textLayout!!.lineCount).maxOfOrNull { Math.ceil(textLayout.getLineWidth(it).toDouble()).toInt() } ?: 0
    val layoutHeight = textLayout!!.height
}

/** A message bubble: its width, text, name, reply, time and status, one AttachmentCache per attachment, and a linked picture's size. */
class ContentMessageCache(val contentMessage: ContentMessage) : MessageCache(contentMessage) {
    override val viewType get() = MessagesAdapter.viewTypeMessage
    private val mine = contentMessage.isMine
    /**
     * The room for text inside the bubble, less a side margin on each side.
     */
    private val textWidth = Theme.CONTENT_WIDTH - Theme.MARGIN_TEXT_SIDE * 2
    /**
     * Keyed by each attachment's hashCode, the key callers of getAttachmentCache must pass;
     * attachments with equal hash codes keep only the later cache.
     */
    private val attachmentCaches = HashMap<Int, AttachmentCache>()

    /**
     * Null for null or empty text; web links are linked and highlightedText, when not empty,
     * highlighted before emoji are swapped in.
     */
    val textLayout: StaticLayout? = contentMessage.text?.takeIf { it.isNotEmpty() }?.let {
        val text = SpannableString(it).also { s -> Linkify.addLinks(s, Linkify.WEB_URLS); LayoutHelper.getHighlightedSpannable(s, contentMessage.highlightedText.ifEmpty { null }) }
        LayoutHelper.generateStaticLayout(EmojiManager.replaceEmoji(text, Theme.textPaint), Theme.textPaint, textWidth, Int.MAX_VALUE)
    }
    val usernameLayout: StaticLayout? = contentMessage.user?.let { user ->
        LayoutHelper.generateStaticLayout(user.fullName, TextPaint(Theme.textPaint).apply { isFakeBoldText = true; color = user.color }, textWidth, 1)
    }
    val userAvatarLettersLayout: StaticLayout? = contentMessage.user?.let {
        LayoutHelper.generateStaticLayout(initials(it.fullName), Theme.avatarTextPaint, Theme.USER_AVATAR_SIZE, 1)
    }
    val bottomTimeLayout: StaticLayout? = LayoutHelper.generateStaticLayout(DateFormat.getTimeFormat(App.context).format(contentMessage.createdAt),
            if (mine) timeOutPaint else timeInPaint, Theme.CONTENT_WIDTH, 1)
    /**
     * Only the user's own messages show a status icon; UPLOADING, PENDING and any other status get
     * the pending icon.
     */
    val bottomTimeStatusIcon: Drawable? = if (!mine) null else when (contentMessage.status) {
        MessageStatus.DELIVERED -> Theme.DELIVERED_ICON
        MessageStatus.SENT -> Theme.SENT_ICON
        MessageStatus.ERROR -> Theme.ERROR_ICON
        else -> Theme.PENDING_ICON
    }?.also { it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight) }

    private val hasMedia = contentMessage.mediaAttachments().isNotEmpty()
    private val otherAttachments = contentMessage.attachments.filter { it !is im.grouvi.app.entity.attachment.MediaAttachment }

    /** The media comes first and the sender's name is drawn on it. */
    val isUsernameOnMedia = hasMedia && contentMessage.reply == null && !mine
    /**
     * Laid out at half the text width, in the video meta paint, only when the name goes on the
     * media.
     */
    val componentUsernameLayout: StaticLayout? = if (isUsernameOnMedia) contentMessage.user?.let {
        LayoutHelper.generateStaticLayout(it.fullName, Theme.videoMetaPaint, textWidth / 2, 1)
    } else null
    /**
     * A rounded box padded out around the name layout's own origin, so it is drawn at the same
     * translation as the name.
     */
    val usernameBackground: Drawable? = componentUsernameLayout?.let {
        GradientDrawable().apply {
            setColor(0x80000000.toInt()); cornerRadius = Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat()
            setBounds(-Theme.PADDING_USERNAME_SIDE, -Theme.PADDING_USERNAME_VERTICAL,
                    it.getLineWidth(0).toInt() + Theme.PADDING_USERNAME_SIDE, it.height + Theme.PADDING_USERNAME_VERTICAL)
        }
    }

    /**
     * The time row's room: the time text, the status icon and its margin for own messages, and
     * MARGIN_TIME_LEFT; e.g. 40, 16, 4 and 6 px give 66. width adds it once more when the time
     * fits beside the text's last line.
     */
    private val timeWidth = (bottomTimeLayout?.getLineWidth(0)?.toInt() ?: 0) +
            (bottomTimeStatusIcon?.let { it.intrinsicWidth + Theme.MARGIN_DELIVERED_LEFT } ?: 0) + Theme.MARGIN_TIME_LEFT

    /** The bubble's width: the whole content width for media and cards, else what the text, name, reply and time take. */
    val width: Int = if (hasMedia || otherAttachments.isNotEmpty()) Theme.CONTENT_WIDTH else Math.min(Theme.CONTENT_WIDTH,
            Theme.MARGIN_TEXT_SIDE * 2 + listOfNotNull(textLayout?.let { maxLineWidth(it) }, usernameLayout?.let { maxLineWidth(it) }, timeWidth,
                    contentMessage.reply?.let { textWidth / 2 }).maxOrNull()!! +
                    (if (textLayout != null && fitsInline(Theme.CONTENT_WIDTH)) timeWidth else 0))

    /** The time goes on its own line unless the text's last line leaves room for it. */
    val shouldIncrementBottomSubviewHeight = textLayout == null || otherAttachments.isNotEmpty() || !fitsInline(width)

    /**
     * Depends on width, so it must stay below it; a reply with a media preview also gives up the
     * picture and its gap.
     */
    private val replyTextWidth = width - Theme.REPLY_BOX_SIDE_MARGIN * 2 - Theme.REPLY_SIDE_PADDING -
            if (contentMessage.reply?.mediaPreviewUrl != null) Theme.REPLY_MEDIA_SIZE + Theme.REPLY_MARGIN_TEXT_LEFT else Theme.REPLY_SIDE_PADDING
    /**
     * Used for both the label and the text of the reply preview.
     */
    private val replyColor = if (mine) im.grouvi.app.R.color.dark_grey else im.grouvi.app.R.color.grey
    val replyUsernameLayout: StaticLayout? = contentMessage.reply?.let {
        LayoutHelper.generateStaticLayout(it.user?.fullName, if (mine) Theme.replyUsernameOutgoingPaint else Theme.replyUsernamePaint, replyTextWidth, 1)
    }
    val replyTextLayout: StaticLayout? = contentMessage.reply?.let {
        LayoutHelper.generateStaticLayout(it.getPreviewTextSpannable(replyColor, replyColor, Theme.replyTextPaint),
                if (mine) Theme.replyTextOutgoingPaint else Theme.replyTextPaint, replyTextWidth, 1)
    }

    var scaledWidth = 0
    var scaledHeight = 0

    /**
     * Runs after every property above, so width is final here.
     */
    init {
        contentMessage.attachments.forEach { attachmentCaches[it.hashCode()] = AttachmentCache(it) }
        // A linked picture fills the bubble's width, at most HEIGHT_MAX_LINK_PREVIEW_IMAGE high.
        contentMessage.attachments.filterIsInstance<ImagePreviewAttachment>().firstOrNull()?.let {
            scaledWidth = width
            // Follows the picture's aspect ratio, e.g. a 300 px bubble and an 800 x 600 picture
            // give 225; an unknown size gives a square, and HEIGHT_MAX_LINK_PREVIEW_IMAGE caps it.
            scaledHeight = Math.min(Theme.HEIGHT_MAX_LINK_PREVIEW_IMAGE, if (it.width > 0f && it.height > 0f) (width * it.height / it.width).toInt() else width)
        }
    }

    fun getAttachmentCache(key: Int): AttachmentCache? = attachmentCaches[key]

    /**
     * The !! holds because both callers check textLayout first; e.g. a 200 px last line, a 66 px
     * time row and margins of 12 need 290, so they fit a 300 px bubble.
     */
    private fun fitsInline(width: Int) = textLayout!!.let { it.getLineWidth(it.lineCount - 1) + timeWidth + Theme.MARGIN_TEXT_SIDE * 2 <= width }

    private fun maxLineWidth(layout: StaticLayout) = (0 until layout.lineCount).maxOf { Math.ceil(layout.getLineWidth(it).toDouble()).toInt() }

    companion object {
        /**
         * Copies of the shared time paint, so setting their colour leaves Theme.timePaint as it
         * was.
         */
        private val timeInPaint = TextPaint(Theme.timePaint).apply { color = Theme.COLOR_TIME_IN }
        private val timeOutPaint = TextPaint(Theme.timePaint).apply { color = Theme.COLOR_TIME_OUT }

        /**
         * The first letter of each of the first two words, upper-cased, e.g. "blue green red"
         * gives "BG"; a blank name gives an empty string.
         */
        fun initials(name: String) = name.split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.substring(0, 1) }.uppercase()
    }
}
