/*
 * A message video; MediaAttachment supplies every field and path.
 */
package im.grouvi.app.entity.attachment

class VideoAttachment : MediaAttachment(AttachmentType.VIDEO)
