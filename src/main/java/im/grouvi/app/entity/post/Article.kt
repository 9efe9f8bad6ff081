package im.grouvi.app.entity.post

import im.grouvi.app.entity.attachment.IMediaItem

/** What the post reader shows: a title and blocks; a block of an unknown kind is null. */
class Article {
    var title = ""
    var blocks: List<PostBlock?> = listOf()

    /** The article's pictures, in order, for the full-screen gallery. */
    fun galleryItems(): List<IMediaItem> = blocks.mapNotNull { (it as? PostBlockAttachment)?.attachment as? IMediaItem }
}
