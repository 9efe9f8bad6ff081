package im.grouvi.app.entity.attachment

/** A phone contact shared in a message. */
class ContactAttachment : Attachment(AttachmentType.CONTACT) {
    var name = ""
    var phone = ""
}
