package im.grouvi.app.entity.attachment

/** A link to a video, shown as its picture (imageUrl) with a play button. */
class VideoPreviewAttachment : LinkPreviewAttachment() {
    init {
        subtype = LinkPreviewType.VIDEO
    }
}
