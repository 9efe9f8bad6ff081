package im.grouvi.app.entity.attachment

import im.grouvi.app.entity.ContentMessage

/** A forwarded message: the group it was written in, shown as that group's card, and the message itself. */
class MessageAttachment : GroupAttachment(AttachmentType.MESSAGE) {
    var message: ContentMessage? = null
}
