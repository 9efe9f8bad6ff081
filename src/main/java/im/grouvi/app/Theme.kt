/*
 * Builds one shared set of sizes, colors, drawables and paints for drawing message bubbles,
 * replies, likes and spam marks, events, link and payment attachments and media buttons, all as
 * read-only properties of a single Kotlin object. Sizes come from dp and sp, colors and drawables
 * from c, d and LayoutHelper.getTintedDrawable called with resource ids, and the init block then
 * builds the Paint and TextPaint objects from those values. Kotlin runs the property initializers
 * and then the init block in textual order on first access to Theme, so the init block may only
 * use properties declared above it. Each paint is a single mutable instance that every caller
 * shares.
 */
package im.grouvi.app

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import com.facebook.drawee.generic.RoundingParams
import im.grouvi.app.App.Companion.c
import im.grouvi.app.App.Companion.d
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.LayoutHelper.dp
import im.grouvi.app.helpers.LayoutHelper.screenMinWidth
import im.grouvi.app.helpers.LayoutHelper.sp

/**
 * Nothing here is ever recomputed: screenMinWidth and every resource value are read once, so a
 * later change in screen size or configuration leaves these values as they were when Theme was
 * first touched.
 */
object Theme {
    /**
     * Both hold the size of one dp. The Float is converted from the Int result of dp, so it
     * carries no fraction beyond what the Int already had.
     */
    val ONE_DP_INT = dp(1f)
    val ONE_DP_IN_FLOAT = dp(1f).toFloat()
    /**
     * Subtracts a fixed 122 dp from screenMinWidth; for example, if screenMinWidth is 1080 and
     * dp(122f) returns 366, this holds 714. It depends on screenMinWidth as read at
     * initialization.
     */
    val CONTENT_WIDTH = screenMinWidth - dp(122f)
    val OUTER_MARGIN_NO_AVATAR = dp(11f)
    val GROUP_MEDIA_MARGIN = dp(1.5f)
    val GROUP_AVATAR_CORNER_RADIUS = dp(8f)
    val STATUS_BAR_HEIGHT = dp(24f)
    val BUBBLE_TOP_MARGIN_EXTRA = dp(6f)
    val BUBBLE_TOP_MARGIN_SMALL = dp(2f)
    val SINGLE_LINE_MESSAGE_MARGIN_TOP = dp(2f)
    val USER_AVATAR_SIZE = dp(36f)
    val AVATAR_LEFT_MARGIN = dp(8f)
    val PADDING_BUBBLE_TOP = dp(2f)
    val PADDING_BUBBLE_BOTTOM = dp(0f)
    val PADDING_BUBBLE_SIDE = dp(10f)
    val PADDING_BUBBLE_HOOK_SIDE = dp(6f)
    val PADDING_BUBBLE_NON_HOOK_SIDE = dp(1f)
    val MEDIA_COMPONENT_SIDE_MARGIN = dp(2f)
    val MEDIA_COMPONENTS_BETWEEN_MARGIN = dp(2f)
    val MEDIA_CORNER_RADIUS = dp(16f)
    val ATTACHMENT_BUTTON_CORNER_RADIUS = dp(8f)
    val MARGIN_TOP_MEDIA_COMPONENT = dp(4f)
    val MEDIA_COMPONENT_WITHOUT_USERNAME_TOP_MARGIN = dp(2f)
    val RADIUS_MEDIA_BUTTON = dp(19f)
    /**
     * Subtracts a separate dp(0.5f) from the already whole RADIUS_MEDIA_BUTTON, so the gap is
     * whatever whole number dp returns for half a dp, not an exact half.
     */
    val PROGRESS_RADIUS_MEDIA_BUTTON = RADIUS_MEDIA_BUTTON - dp(0.5f)
    val MARGIN_VIDEO_META = dp(5f)
    val PADDING_VIDEO_META = dp(5f)
    val PADDING_USERNAME_SIDE = dp(8f)
    val PADDING_USERNAME_VERTICAL = dp(2f)
    val LEFT_MARGIN_USERNAME_ON_MEDIA = dp(14f)
    val TOP_MARGIN_USERNAME_ON_MEDIA = dp(8f)
    val PADDING_VIDEO_META_VERTICAL = dp(3f)
    val PADDING_VIDEO_META_ICON = dp(5f)
    val MARGIN_TEXT_TOP = dp(2f)
    val MARGIN_TEXT_SIDE = dp(9f)
    val LIKE_SPAM_CORNER_RADIUS = dp(6f)
    val LIKE_SPAM_PADDING = dp(7f)
    val SPAMLIKE_CLICK_AREA_PADDING = dp(7f)
    val LIKES_SPAM_TOP_MARGIN = dp(8f)
    val LIKES_TOP_PADDING = dp(4.5f)
    val SPAM_WIDTH = dp(20f)
    val SPAM_LIKE_BOTTOM_PADDING = dp(6f)
    val SPAM_LIKE_MARGIN = dp(4f)
    val SPAM_TOGGLE_TOP_MARGIN = dp(3f)
    val MARGIN_TIME_LEFT = dp(9f)
    val MARGIN_USERNAME_SIDE = dp(9f)
    val MARGIN_USERNAME_TOP = dp(6f)
    val MARGIN_DELIVERED_LEFT = dp(4f)
    val MARGIN_BOTTOM_SINGLE_LINE_WUTH_ONLY_TIME = dp(6f)
    val MARGIN_TOP_SINGLE_LINE_WUTH_ONLY_TIME = dp(4f)
    val INLINED_TIME_BOTTOM_MARGIN = dp(10f)
    val TRANSLATION_FAILED_MESSAGE = dp(30f)
    val MARGIN_ERROR_ICON = dp(7f)
    val FILTERED_MESSAGE_DATE_MARGIN_TOP = dp(2f)
    val FILTERED_MESSAGE_DATE_MARGIN_RIGHT = dp(14f)
    val FILTERED_MESSAGE_DATE_MARGIN_BOTTOM = dp(7f)
    val FILTERED_MESSAGE_ARROW_ICON_MARGIN_RIGHT = dp(6f)
    val FILTERED_MESSAGE_MINE_MARGIN = dp(35f)
    val FILTERED_MESSAGE_DIVIDER_LINE_MARGIN_RIGHT = dp(4f)
    val FILTERED_MESSAGE_DIVIDER_MARGIN_TOP = dp(9f)
    val REPLY_MEDIA_SIZE = dp(46f)
    val REPLY_MARGIN_TOP = dp(4.0f)
    val REPLY_PADDING_TOP = dp(8f)
    /**
     * The init block reads these two widths as stroke widths for the reply and likes border
     * paints, so they must stay declared above init.
     */
    val REPLY_BORDER_WIDTH = dp(0.5f)
    val LIKES_BORDER_WIDTH = dp(0.5f)
    val REPLY_BOX_SIDE_MARGIN = dp(4f)
    val REPLY_SIDE_PADDING = dp(8f)
    val REPLY_MARGIN_TEXT_LEFT = dp(6f)
    val REPLY_MARGIN_BETWEEN_TEXT = dp(1f)
    /**
     * Used in init as the stroke width of attachmentButtonStrokePaint, which depends on this line
     * coming first.
     */
    val ATTACHMENT_BUTTON_BORDER_WIDTH = dp(0.9f)
    val ATTACHMENT_BUTTON_SIDE_MARGIN = dp(9f)
    val FORWARDED_MESSAGE_LINE_MARGIN = dp(2f)
    val FORWARDED_MARGIN_BETWEEN_TEXT = dp(1f)
    val FORWARDED_MESSAGE_TOP_MARGIN = dp(2f)
    val FORWARDED_MESSAGE_LEFT_MARGIN = dp(9f)
    val FORWARDED_MESSAGE_WITHOUT_USERNAME_TOP_MARGIN = dp(8f)
    val GROUP_AVATAR_SIZE = dp(40f)
    val LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_WIDTH = dp(1f)
    val LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_LEFT_PADDING = dp(5f)
    val LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN = dp(8f)
    val LINK_ATTACHMENT_TITLE_TOP_MARGIN = dp(1f)
    val LINK_ATTACHMENT_TOP_MARGIN = dp(4f)
    val LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_RIGHT_PADDING = dp(11f)
    val HEIGHT_MAX_LINK_PREVIEW_IMAGE = dp(250f)
    val HEIGHT_LINK_PREVIEW_VIDEO_IMAGE = dp(130f)
    val ATTACHMENT_PADDING_TOP = dp(9f)
    val ATTACHMENT_BUTTON_PADDING = dp(9f)
    val PAYMENT_STATE_TEXT_PADDING_PADDING = dp(11f)
    val PADDING_ATTACHMENT_OUTSIDE = dp(10f)
    val MARGIN_ATTACHMENT_SIDE = dp(4f)
    val MARGIN_ATTACHMENT_RIGHT_ARROW = dp(27f)
    val MARGIN_TOP_ATTACHMENT_WITHOUT_TOP_CONTENT = dp(18f)
    val MARGIN_TOP_ATTACHMENT = dp(4f)
    val ATTACHMENT_AVATAR_RIGHT_PADDING = dp(10f)
    val MARGIN_CONTACT_ATTACHMENT_PHONE_RIGHT_MARGIN = dp(12f)
    val ATTACHMENT_PHONE_TITLE_LEFT_PADDING = dp(48f)
    val ATTACHMENT_GROUP_AVATAR_MARGIN = dp(10f)
    val PAYMENT_ATTACHMENT_PADDING = dp(9f)
    val ATTACHMENT_BUTTON_PADDING_BOTTOM = dp(8f)
    val ATTACHMENT_BUTTON_ICON_PADDING_RIGHT = dp(8f)
    val PROGRESS_BAR_WIDTH = dp(1.5f)
    /**
     * A framework constant rather than a resource color like the ones below. textPaint sets
     * Color.BLACK directly instead of reading this value, so changing it does not recolor
     * textPaint.
     */
    val COLOR_TEXT = Color.BLACK
    /**
     * Each COLOR_ value is the Int that c returns for an R.color id. Day and night variants are
     * separate properties, and the choice between them happens outside this object.
     */
    val COLOR_TEXT_DAY_MODE = c(R.color.post_content_text_day_mode)
    val COLOR_POST_HEADER_NIGHT_MODE = c(R.color.post_header_text_night_mode)
    val COLOR_POST_HEADER_DAY_MODE = c(R.color.post_header_text_day_mode)
    val COLOR_TEXT_NIGHT_MODE = c(R.color.post_content_text_night_mode)
    val COLOR_CODE_TEXT_BACKGROUND = c(R.color.post_content_code_text_background)
    val COLOR_TEXT_HIDDEN = c(R.color.hidden_text_color)
    val COLOR_TIME_IN = c(R.color.chat_time_in)
    val COLOR_TIME_OUT = c(R.color.chat_time_out)
    val COLOR_MEDIA_BORDER = c(R.color.chat_media_border)
    /**
     * The init block assigns these four values to the reply paints. The incoming and outgoing
     * variants differ only in the color id, and username and text share the same id within each
     * side.
     */
    val COLOR_REPLY_USERNAME = c(R.color.grey)
    val COLOR_REPLY_USERNAME_OUTGOING = c(R.color.dark_grey)
    val COLOR_REPLY_TEXT = c(R.color.grey)
    val COLOR_REPLY_TEXT_OUTGOING = c(R.color.dark_grey)
    val COLOR_FORWARD_TEXT = c(R.color.chat_forward_text)
    val COLOR_PROGRESS = c(R.color.chat_progress)
    val COLOR_PROGRESS_SECONDARY = c(R.color.chat_progress_secondary)
    val COLOR_IMAGE_CAPTION = c(R.color.grey)
    /**
     * Each d call happens once, so each bubble property holds one object that every user of Theme
     * shares. The eight variants cover incoming and own bubbles, each as plain, selected,
     * spam-deleted and spam-deleted highlighted.
     */
    val BUBBLE_IN = d(R.drawable.chat_bubble_incoming)
    val BUBBLE_OUT = d(R.drawable.chat_bubble_mine)
    val BUBBLE_IN_SELECTED = d(R.drawable.chat_bubble_incoming_selected)
    val BUBBLE_OUT_SELECTED = d(R.drawable.chat_bubble_mine_selected)
    val BUBBLE_IN_SPAMDELETED = d(R.drawable.chat_bubble_incoming_spamdel)
    val BUBBLE_IN_SPAMDELETED_HIGHLIGHTED = d(R.drawable.chat_bubble_incoming_spamdel_highlighted)
    val BUBBLE_OUT_SPAMDELETED = d(R.drawable.chat_bubble_mine_spamdel)
    val BUBBLE_OUT_SPAMDELETED_HIGHLIGHTED = d(R.drawable.chat_bubble_mine_spamdel_highlighted)
    /**
     * getTintedDrawable receives a drawable id and a color id. The same drawable id reappears for
     * pairs such as SENT_ICON and SENT_ICON_HIDDEN or LIKE_ICON and LIKE_ICON_SELECTED, where only
     * the color id differs.
     */
    val FILTERED_MESSAGE_ARROW_RIGHT =
        LayoutHelper.getTintedDrawable(R.drawable.ic_keyboard_arrow_right_white_24dp, R.color.filtered_messages_right_arrow)
    val SENT_ICON =
        LayoutHelper.getTintedDrawable(R.drawable.ic_done_small, R.color.chat_delivered_icon)
    val SENT_ICON_HIDDEN =
        LayoutHelper.getTintedDrawable(R.drawable.ic_done_small, R.color.hidden_text_color)
    val DELIVERED_ICON =
        LayoutHelper.getTintedDrawable(R.drawable.ic_delivered_small, R.color.chat_delivered_icon)
    val PENDING_ICON =
        LayoutHelper.getTintedDrawable(R.drawable.ic_schedule_small, R.color.chat_pending_icon)
    val LIKE_ICON =
        LayoutHelper.getTintedDrawable(R.drawable.ic_thumb_up_white_18dp, R.color.chat_message_icon)
    val LIKE_ICON_SELECTED = LayoutHelper.getTintedDrawable(R.drawable.ic_thumb_up_white_18dp, R.color.blue)
    val SPAM_ICON =
        LayoutHelper.getTintedDrawable(R.drawable.ic_block_small, R.color.chat_message_icon)
    val SPAM_ICON_SELECTED = LayoutHelper.getTintedDrawable(R.drawable.ic_block_small, R.color.blue)
    /**
     * Loaded through d with no tint, so it keeps the colors of its own resource.
     */
    val SPAM_TOGGLE_ICON = d(R.drawable.spam_toggle)
    val ERROR_ICON = LayoutHelper.getTintedDrawable(R.drawable.ic_error, R.color.red)
    /**
     * These three come straight from d without a tint, unlike CANCEL_ICON below, which is tinted
     * with a color id.
     */
    val DOWNLOAD_ICON = d(R.drawable.ic_arrow_downward_white_24dp)
    val PLAY_ICON = d(R.drawable.ic_play_arrow_white_24dp)
    val CANCEL_DOWNLOAD_ICON = d(R.drawable.ic_close_white_24dp)
    val CANCEL_ICON =
        LayoutHelper.getTintedDrawable(R.drawable.ic_highlight_off_white_24dp, R.color.chat_spam_toggle_icon)
    val VIDEO_ICON = d(R.drawable.ic_media_video_camera)
    val ATTACHMENT_ARROW_RIGHT = LayoutHelper.getTintedDrawable(R.drawable.ic_keyboard_arrow_right_white_24dp, R.color.chat_wildcard_right_arrow)
    val ATTACHMENT_PHONE_ICON = LayoutHelper.getTintedDrawable(R.drawable.ic_phone_white_24dp_rotated, R.color.blue)
    val ATTACHMENT_CONTACT_ICON = d(R.drawable.wildcard_contact_icon)
    val ATTACHMENT_ARTICLE_ICON = LayoutHelper.getTintedDrawable(R.drawable.ic_subject_black_18dp, R.color.blue)
    /**
     * Read-more sizes sit together with their paints further down: the text uses readMoreTextPaint
     * at 15 sp inside a row of HEIGHT_READMORE.
     */
    val READMORE_SIDE_MARGIN = dp(10f)
    val HEIGHT_READMORE = dp(21f)
    val MARGIN_TOP_READMORE = dp(7f)
    val MARGIN_BOTTOM_READMORE = dp(7f)
    val EVENT_MARGIN_TOP_EXTRA = dp(4f)
    val MARGIN_EVENT_BOTTOM = dp(3f)
    val MARGIN_EVENT_SIDE = dp(30f)
    val PADDING_EVENT = dp(2f)
    val PADDING_EVENT_SIDE = dp(12f)
    /**
     * Leaves MARGIN_EVENT_SIDE on both sides of screenMinWidth; for example, with screenMinWidth
     * 1080 and MARGIN_EVENT_SIDE 90, it is 1080 - 180 = 900. It relies on MARGIN_EVENT_SIDE being
     * declared above it, because initializers run from top to bottom.
     */
    val WIDTH_EVENT = screenMinWidth - MARGIN_EVENT_SIDE * 2
    val EVENT_BACKGROUND = d(R.drawable.event_background)
    val EVENT_BACKGROUND_HIGHLIGHTED = d(R.drawable.event_background_highlighted)

    /**
     * These are declared without initializers. Kotlin requires each val to be assigned exactly
     * once before initialization ends, and the init block below does that assignment.
     */
    val textPaint: TextPaint
    val highlightPaint: TextPaint
    val postHighlightPaint: TextPaint
    val avatarTextPaint: TextPaint
    val groupNamePaint: TextPaint
    val timePaint: TextPaint
    val filteredMessagesTimePaint: TextPaint
    val likeSpamPaint: TextPaint
    val likeSpamSelectedPaint: TextPaint
    val eventPaint: TextPaint
    val replyUsernamePaint: TextPaint
    val replyUsernameOutgoingPaint: TextPaint
    val replyTextPaint: TextPaint
    val replyTextOutgoingPaint: TextPaint
    val forwardTextPaint: TextPaint
    /**
     * The plain Paint fields are for shapes, fills and lines, and only the TextPaint fields get a
     * text size or typeface.
     */
    val wildcardBackgroundPaint: Paint
    val wildcardStrokePaint: Paint
    val verticalSeparatorStrokePaint: Paint
    val wildcardSiteNamePaint: TextPaint
    val wildcardTitlePaint: TextPaint
    val wildcardDescriptionPaint: TextPaint
    val wildcardVideoDurationPaint: TextPaint
    val wildcardGroupCountPaint: TextPaint
    val wildcardPaymentStateTextPaint: TextPaint
    val mediaButtonPaint: Paint
    val videoMetaPaint: TextPaint
    val clickHighlightPaint: Paint
    val replyStrokePaint: Paint
    val replyOutgoingStrokePaint: Paint
    val replyBackgroundPaint: Paint
    val replyPaintHighlighted: Paint
    val replyOutgoingBackgroundPaint: Paint
    val replyOutgoingPaintHighlighted: Paint
    val likesPaint: Paint
    val likesSelectedPaint: Paint
    val likesBorderPaint: Paint
    val debugPaint: TextPaint
    val readMoreTextPaint: TextPaint
    val readMoreHighlightedTextPaint: TextPaint
    val readMoreLinePaint: Paint
    val paymentTextPaint: TextPaint
    val paymentSumTextPaint: TextPaint
    val articleReadMoreTextPaint: TextPaint
    val attachmentButtonPaint: Paint
    val attachmentButtonHighlightedPaint: Paint
    val attachmentButtonHighlightedMinePaint: Paint
    val attachmentButtonStrokePaint: Paint
    val dividerLinePaint: Paint
    /**
     * A Fresco RoundingParams instance. It is mutable and shared like the paints, so changing it
     * affects every image that uses it.
     */
    val cornerRadius: RoundingParams

    init {
        // linkColor is the color that ClickableSpan's default updateDrawState applies, so link
        // spans drawn with this paint turn the blue color id while the rest of the text stays
        // black at 16 sp.
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.BLACK
        textPaint.linkColor = c(R.color.blue)
        textPaint.textSize = sp(16f)

        // Only a color and FILL style are set, with no text size, so this paint is set up for
        // filling highlight areas rather than drawing glyphs. postHighlightPaint below follows the
        // same pattern with its own color id.
        highlightPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        highlightPaint.color = c(R.color.link_highlight_background)
        highlightPaint.style = Paint.Style.FILL

        postHighlightPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        postHighlightPaint.color = c(R.color.post_text_highlight_background)
        postHighlightPaint.style = Paint.Style.FILL

        // White text on an avatar at 14 sp, while groupNamePaint uses the same color at 21 sp.
        avatarTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        avatarTextPaint.textSize = sp(14f)
        avatarTextPaint.color = Color.WHITE

        groupNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        groupNamePaint.textSize = sp(21f)
        groupNamePaint.color = Color.WHITE

        // No color is set, so this paint draws in Paint's default black unless its color is
        // changed before drawing. COLOR_TIME_IN and COLOR_TIME_OUT are defined above.
        timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        timePaint.textSize = sp(11f)

        filteredMessagesTimePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        filteredMessagesTimePaint.textSize = sp(13f)
        filteredMessagesTimePaint.color = c(R.color.filtered_messages_divider_line)
        // Typeface.create resolves the family name through the platform. The same family and style
        // is created again for each paint that needs it, instead of being shared through a field.
        filteredMessagesTimePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        likeSpamPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        likeSpamPaint.color = c(R.color.chat_message_icon)
        likeSpamPaint.textSize = sp(12f)
        likeSpamPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        // Same 12 sp size as likeSpamPaint, but with the blue color id and the regular sans-serif
        // face instead of the medium one. Switching between the two changes text weight as well as
        // color, which can change measured width.
        likeSpamSelectedPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        likeSpamSelectedPaint.color = c(R.color.blue)
        likeSpamSelectedPaint.textSize = sp(12f)
        likeSpamSelectedPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        eventPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        eventPaint.color = c(R.color.chat_event)
        eventPaint.textSize = sp(13f)

        // The four reply paints read COLOR_REPLY_* values declared above instead of calling c
        // again, so those constants and these paints stay in step.
        replyUsernamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        replyUsernamePaint.color = COLOR_REPLY_USERNAME
        replyUsernamePaint.textSize = sp(12f)
        replyUsernamePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        replyUsernameOutgoingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        replyUsernameOutgoingPaint.color = COLOR_REPLY_USERNAME_OUTGOING
        replyUsernameOutgoingPaint.textSize = sp(12f)
        replyUsernameOutgoingPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        replyTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        replyTextPaint.color = COLOR_REPLY_TEXT
        replyTextPaint.textSize = sp(13f)
        // Reply text uses Typeface.DEFAULT, while reply usernames use the medium face at a smaller
        // 12 sp.
        replyTextPaint.typeface = Typeface.DEFAULT

        replyTextOutgoingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        replyTextOutgoingPaint.color = COLOR_REPLY_TEXT_OUTGOING
        replyTextOutgoingPaint.textSize = sp(13f)
        replyTextOutgoingPaint.typeface = Typeface.DEFAULT

        // Forward text matches the reply text size of 13 sp, but its color comes from
        // COLOR_FORWARD_TEXT.
        forwardTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        forwardTextPaint.color = COLOR_FORWARD_TEXT
        forwardTextPaint.textSize = sp(13f)

        // Only a color is set, so style stays Paint's default FILL.
        wildcardBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        wildcardBackgroundPaint.color = c(R.color.chat_wildcard_background)

        wildcardStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        wildcardStrokePaint.color = c(R.color.chat_wildcard_stroke)

        verticalSeparatorStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        verticalSeparatorStrokePaint.color = c(R.color.blue)

        // The site name is the smallest wildcard text at 10 sp. Title and description both use 12
        // sp and differ in face and color id.
        wildcardSiteNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        wildcardSiteNamePaint.color = c(R.color.blue)
        wildcardSiteNamePaint.textSize = sp(10f)
        wildcardSiteNamePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        wildcardTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        wildcardTitlePaint.color = c(R.color.chat_wildcard_title)
        wildcardTitlePaint.textSize = sp(12f)
        wildcardTitlePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        wildcardDescriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        wildcardDescriptionPaint.color = c(R.color.chat_wildcard_description)
        wildcardDescriptionPaint.textSize = sp(12f)

        wildcardVideoDurationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        wildcardVideoDurationPaint.color = c(R.color.white)
        wildcardVideoDurationPaint.textSize = sp(12f)

        wildcardGroupCountPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        wildcardGroupCountPaint.color = c(R.color.chat_wildcard_site_name)
        wildcardGroupCountPaint.textSize = sp(12f)
        wildcardGroupCountPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        // Payment state text is 13 sp in regular sans-serif, and
        // PAYMENT_STATE_TEXT_PADDING_PADDING above holds its padding.
        wildcardPaymentStateTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        wildcardPaymentStateTextPaint.color = c(R.color.chat_wildcard_payment_state_text)
        wildcardPaymentStateTextPaint.textSize = sp(13f)
        wildcardPaymentStateTextPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        mediaButtonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mediaButtonPaint.color = c(R.color.chat_media_button)

        // Set up the same way as wildcardVideoDurationPaint, with the white color id at 12 sp, but
        // it is a separate instance, so changing one leaves the other as it is.
        videoMetaPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        videoMetaPaint.color = c(R.color.white)
        videoMetaPaint.textSize = sp(12f)

        clickHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        clickHighlightPaint.color = c(R.color.chat_click_highlight)

        // In STROKE style only the outline is drawn, and Android centers the stroke on the shape
        // edge, so half of REPLY_BORDER_WIDTH falls outside the rectangle given.
        replyStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        replyStrokePaint.color = c(R.color.reply_stroke_color)
        replyStrokePaint.style = Paint.Style.STROKE
        replyStrokePaint.strokeWidth = REPLY_BORDER_WIDTH.toFloat()

        replyOutgoingStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        replyOutgoingStrokePaint.color = c(R.color.reply_outgoing_stroke_color)
        replyOutgoingStrokePaint.style = Paint.Style.STROKE
        replyOutgoingStrokePaint.strokeWidth = REPLY_BORDER_WIDTH.toFloat()

        // The reply background has plain and highlighted paints for each side. Choosing between
        // them happens where they are drawn.
        replyBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        replyBackgroundPaint.color = c(R.color.reply_color)

        replyPaintHighlighted = Paint(Paint.ANTI_ALIAS_FLAG)
        replyPaintHighlighted.color = c(R.color.reply_color_highlighted)

        replyOutgoingBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        replyOutgoingBackgroundPaint.color = c(R.color.reply_outgoing_background_color)

        replyOutgoingPaintHighlighted = Paint(Paint.ANTI_ALIAS_FLAG)
        replyOutgoingPaintHighlighted.color = c(R.color.reply_outgoing_color_highlighted)

        likesPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        likesPaint.color = c(R.color.likes_bubble_color)

        likesSelectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        likesSelectedPaint.color = c(R.color.likes_bubble_selected_color)

        // A stroke paint like the reply borders, using LIKES_BORDER_WIDTH. The fill for the likes
        // bubble comes from likesPaint or likesSelectedPaint.
        likesBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        likesBorderPaint.color = c(R.color.likes_border_color)
        likesBorderPaint.style = Paint.Style.STROKE
        likesBorderPaint.strokeWidth = LIKES_BORDER_WIDTH.toFloat()

        // 7 sp in the black resource color, which makes it the smallest text size in this object.
        debugPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        debugPaint.textSize = sp(7f)
        debugPaint.color = c(R.color.black)

        readMoreTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        readMoreTextPaint.textSize = sp(15f)
        readMoreTextPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        readMoreTextPaint.color = c(R.color.blue)

        // Configured identically to readMoreTextPaint, with the same size, face and color id. It
        // is a distinct object, so state changed on one is not seen through the other.
        readMoreHighlightedTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        readMoreHighlightedTextPaint.textSize = sp(15f)
        readMoreHighlightedTextPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        readMoreHighlightedTextPaint.color = c(R.color.blue)

        // A plain Paint with only a color, set up for the line that goes with the read-more text.
        readMoreLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        readMoreLinePaint.color = c(R.color.color_highlight)

        paymentTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paymentTextPaint.color = c(R.color.blue)
        paymentTextPaint.textSize = sp(17f)
        paymentTextPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        // No typeface is set, so the 28 sp sum uses Paint's default typeface, while
        // paymentTextPaint above uses the medium face at 17 sp.
        paymentSumTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paymentSumTextPaint.color = c(R.color.payment_sum_text_color)
        paymentSumTextPaint.textSize = sp(28f)

        articleReadMoreTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        articleReadMoreTextPaint.color = c(R.color.blue)
        articleReadMoreTextPaint.textSize = sp(15f)
        articleReadMoreTextPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        // An attachment button has a white fill, two highlighted fills (one of them for the user's
        // own messages) and a separate blue outline paint.
        attachmentButtonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        attachmentButtonPaint.color = c(R.color.white)

        attachmentButtonHighlightedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        attachmentButtonHighlightedPaint.color = c(R.color.payment_btn_highlight)

        attachmentButtonHighlightedMinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        attachmentButtonHighlightedMinePaint.color = c(R.color.payment_btn_highlight_mine)

        // The border is ATTACHMENT_BUTTON_BORDER_WIDTH, 0.9 dp before conversion. Like other
        // strokes, it is centered on the button edge.
        attachmentButtonStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        attachmentButtonStrokePaint.color = c(R.color.blue)
        attachmentButtonStrokePaint.style = Paint.Style.STROKE
        attachmentButtonStrokePaint.strokeWidth = ATTACHMENT_BUTTON_BORDER_WIDTH.toFloat()

        // Built with no flags, so unlike the other paints it draws without anti-aliasing.
        // Canvas.drawLine uses strokeWidth even under the default FILL style, so the one-dp width
        // still applies to lines.
        dividerLinePaint = Paint()
        dividerLinePaint.strokeWidth = dp(1f).toFloat()
        dividerLinePaint.color = c(R.color.filtered_messages_divider_line)

        // Fresco's setCornersRadii takes top-left, top-right, bottom-right and bottom-left in that
        // order, so only the two left corners get MEDIA_CORNER_RADIUS and the right corners stay
        // square. For example, if MEDIA_CORNER_RADIUS is 48, the radii are 48, 0, 0 and 48.
        cornerRadius = RoundingParams()
        cornerRadius.setCornersRadii(
            MEDIA_CORNER_RADIUS.toFloat(),
            0f,
            0f,
            MEDIA_CORNER_RADIUS.toFloat()
        )
    }
}
