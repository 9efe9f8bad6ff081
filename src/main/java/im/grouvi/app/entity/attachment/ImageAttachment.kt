/*
 * A message photo; MediaAttachment supplies every field and path.
 */
package im.grouvi.app.entity.attachment

class ImageAttachment : MediaAttachment(AttachmentType.IMAGE)
