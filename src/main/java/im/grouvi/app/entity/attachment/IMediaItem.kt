package im.grouvi.app.entity.attachment

import im.grouvi.app.App

import java.io.File

/** A photo or video that the full-screen viewer can show and download. */
interface IMediaItem {
    val mediaUrl: String?
    val thumbUrl: String?
    /** Where the original is downloaded to. */
    val mediaPath: String
    /** The local file to show: the download, or the sender's own original. */
    val smartMediaPath: String
    fun isImage(): Boolean
    fun isVideo(): Boolean
}

/** The file that the media at url is downloaded to, e.g. <files>/media/1a2b3c-photo.jpg. */
internal fun localMediaPath(url: String): String {
    val dir = File(App.context.getExternalFilesDir(null) ?: App.context.filesDir, "media")
    return File(dir, Integer.toHexString(url.hashCode()) + "-" + url.substringBefore('?').substringAfterLast('/')).path
}
