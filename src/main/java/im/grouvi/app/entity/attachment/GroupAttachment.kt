package im.grouvi.app.entity.attachment

import im.grouvi.app.entity.GroupChannel

/** A group shared in a message. */
open class GroupAttachment(type: AttachmentType = AttachmentType.GROUP) : Attachment(type) {
    var group = GroupChannel()
}
