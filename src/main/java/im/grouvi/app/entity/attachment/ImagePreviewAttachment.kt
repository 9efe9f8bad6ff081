/*
 * Makes a picture link viewable full screen: the link is both the media URL and the source of its
 * download path.
 */
package im.grouvi.app.entity.attachment

import com.google.gson.annotations.SerializedName

/** A link to a picture or GIF, shown as the picture itself. */
class ImagePreviewAttachment : LinkPreviewAttachment(), IMediaItem {
    @SerializedName("thumb_url") override var thumbUrl: String? = null
    var width = 0f
    var height = 0f

    init {
        subtype = LinkPreviewType.IMAGE
    }

    override val url: String get() = link.orEmpty()
    /**
     * True only when the JSON subtype replaces the IMAGE default with gif.
     */
    val isGif get() = subtype == LinkPreviewType.GIF

    override val mediaUrl: String get() = url
    override val mediaPath get() = localMediaPath(url)
    override val smartMediaPath get() = mediaPath
    override fun isImage() = true
    override fun isVideo() = false
}
