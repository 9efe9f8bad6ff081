package im.grouvi.app.entity

import im.grouvi.app.entity.attachment.IMediaItem

/**
 * What the full-screen media viewer shows: the message's media (or the given attachments), opened
 * at selectedTab.
 */
class MediaViewParams(
    val message: ContentMessage,
    val attachments: List<IMediaItem>?,
    val isBookmark: Boolean,
    val selectedTab: Int
)
