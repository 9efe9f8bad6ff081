package im.grouvi.app.entity.attachment

import com.google.gson.annotations.SerializedName

import java.io.File

/** A photo or video of a message: the server's copies and the local files. */
abstract class MediaAttachment(type: AttachmentType) : Attachment(type), IMediaItem {
    @SerializedName("media_url") override var mediaUrl: String? = null
    @SerializedName("thumb_url") override var thumbUrl: String? = null
    var width = 0f
    var height = 0f
    /** The file the sender picked, on the sender's device. */
    @SerializedName("original_media_path") var originalMediaPath: String? = null
    /** False while the sender's upload of it is unfinished. */
    @SerializedName("media_uploaded") var isMediaUploaded = true

    /** Height to width, e.g. 0.75 for 800 x 600; 1 when the size is unknown. */
    val ratio: Float get() = if (width > 0f && height > 0f) height / width else 1f

    // The properties and IMediaItem's functions answer the same.
    val isImage: Boolean @JvmName("isImageValue") get() = type == AttachmentType.IMAGE
    val isVideo: Boolean @JvmName("isVideoValue") get() = type == AttachmentType.VIDEO
    override fun isImage() = isImage
    override fun isVideo() = isVideo

    /** Also where a video is converted to and uploaded from. */
    override val mediaPath: String get() = mediaUrl?.let { localMediaPath(it) } ?: originalMediaPath.orEmpty()

    override val smartMediaPath: String
        get() = mediaPath.takeIf { File(it).exists() }
            ?: originalMediaPath?.takeIf { it.isNotEmpty() && File(it).exists() } ?: mediaPath

    @JvmName("smartMediaPathOf") fun getSmartMediaPath() = smartMediaPath
}
