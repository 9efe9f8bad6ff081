package im.grouvi.app.entity.attachment

import im.grouvi.app.entity.GroupChannel

/** A group shared in a message. */
class GroupAttachment : Attachment(AttachmentType.GROUP) {
    var group = GroupChannel()
}
