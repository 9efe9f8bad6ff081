package im.grouvi.app.entity.attachment

/** A link to a video, shown as its picture (imageUrl) with a play button. */
class VideoPreviewAttachment : LinkPreviewAttachment() {
    var width = 0f
    var height = 0f
    /** Seconds; 0 when unknown. */
    var duration = 0

    init {
        subtype = LinkPreviewType.VIDEO
    }
}
