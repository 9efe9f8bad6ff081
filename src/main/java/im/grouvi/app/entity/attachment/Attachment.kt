package im.grouvi.app.entity.attachment

/**
 * Something a message carries besides its text, told apart by the JSON "type" (see
 * EntityTypeAdapterFactory). The kinds without a class here (message, contact, payment request,
 * payment) are read as this.
 */
open class Attachment(var type: AttachmentType)
