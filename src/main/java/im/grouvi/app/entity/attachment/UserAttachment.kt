package im.grouvi.app.entity.attachment

import im.grouvi.app.entity.User

/** A user shared in a message. */
class UserAttachment : Attachment(AttachmentType.USER) {
    @get:JvmName("user") var user = User()

    // The same, for the callers that call it as a getter.
    fun getUser() = user
}
