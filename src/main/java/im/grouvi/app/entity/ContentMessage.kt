package im.grouvi.app.entity

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.MediaAttachment

/** A message a user wrote: text, attachments and the message it replies to. */
open class ContentMessage : Message() {
    var user: User? = null
    var attachments: List<Attachment> = listOf()
    var reply: ContentMessage? = null
    var status = MessageStatus.SENT
    /** The search term to mark in the text; set on the device, never sent. */
    @Transient var highlightedText = ""

    /** Tells the senders apart, e.g. to group one sender's messages. */
    val userUniqueId: Long? get() = user?.id

    override val isMine: Boolean get() = user?.let { it.id == AppSession.getUser()?.id } ?: false
    override val previewUserName get() = user?.shortName
    override val previewLabel get() = attachments.firstOrNull()?.let { App.s(previewLabelRes(it.type)) }

    fun mediaAttachments(): List<MediaAttachment> = attachments.filterIsInstance<MediaAttachment>()

    /** The picture for a reply that quotes this message: its first media, else its link's image. */
    val mediaPreviewUrl: String?
        get() = mediaAttachments().firstOrNull()?.thumbUrl ?: attachments.firstNotNullOfOrNull { (it as? LinkPreviewAttachment)?.imageUrl }

    private fun previewLabelRes(type: AttachmentType) = when (type) {
        AttachmentType.IMAGE -> R.string.entity_preview_image
        AttachmentType.VIDEO -> R.string.entity_preview_video
        AttachmentType.LINK_PREVIEW -> R.string.entity_preview_link
        AttachmentType.GROUP -> R.string.entity_preview_group
        AttachmentType.USER -> R.string.entity_preview_user
        AttachmentType.MESSAGE -> R.string.entity_preview_message
        AttachmentType.CONTACT -> R.string.entity_preview_contact
        AttachmentType.ARTICLE -> R.string.entity_preview_article
        AttachmentType.PAYMENT_REQUEST -> R.string.entity_preview_payment_request
        AttachmentType.PAYMENT -> R.string.entity_preview_payment
    }
}
