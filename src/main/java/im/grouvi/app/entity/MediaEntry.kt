package im.grouvi.app.entity

import android.media.MediaMetadataRetriever

import im.grouvi.app.helpers.MediaHelper

import java.io.File
import java.io.FileNotFoundException

/** A photo or video on the device: its file, and a video's length in milliseconds. */
class MediaEntry(val type: MediaHelper.MediaType, val path: String?, val duration: Long, val album: String? = null) {

    /** The file at path, which must exist; a video's length is read from it. */
    constructor(type: MediaHelper.MediaType, path: String) : this(type, checked(path), if (type == MediaHelper.MediaType.VIDEO) length(path) else 0)

    val isVideo get() = type == MediaHelper.MediaType.VIDEO

    override fun equals(other: Any?) = other is MediaEntry && other.path == path
    override fun hashCode() = path.hashCode()

    private companion object {
        fun checked(path: String) = path.also { if (!File(it).isFile) throw FileNotFoundException(it) }

        fun length(path: String) = MediaMetadataRetriever().run {
            try {
                setDataSource(path)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
            } catch (e: Exception) {
                0L
            } finally {
                release()
            }
        }
    }
}
