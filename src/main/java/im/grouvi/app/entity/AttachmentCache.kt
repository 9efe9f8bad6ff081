package im.grouvi.app.entity

import android.text.StaticLayout

import im.grouvi.app.Theme
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.helpers.LayoutHelper

/** The labels drawn over an attachment, laid out once: the badge of a GIF; a video's duration and size, which the chat row sets. */
class AttachmentCache(attachment: Attachment) {
    val gifTextLayout: StaticLayout? = (attachment as? ImagePreviewAttachment)?.takeIf { it.isGif }
        ?.let { LayoutHelper.generateStaticLayout("GIF", Theme.videoMetaPaint, LayoutHelper.dp(40f), 1) }
    var videoDurationMetaLayout: StaticLayout? = null
    var videoSizeMetaLayout: StaticLayout? = null
}
