package im.grouvi.app.entity.attachment

/**
 * Something a message carries besides its text, told apart by the JSON "type" (see
 * EntityTypeAdapterFactory).
 */
open class Attachment(var type: AttachmentType)
