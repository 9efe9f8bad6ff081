/*
 * Builds the gallery of all of the device's images and videos on an IO worker and publishes it
 * through a BehaviorSubject, so a subscriber that comes late still gets the last gallery. reload
 * queries images and videos separately, merges the two lists and sorts them newest first by date
 * added, then emits the result. When media permission is missing, reload emits an empty gallery
 * instead of failing.
 */
package im.grouvi.app.gallery

import android.net.Uri
import android.provider.MediaStore

import im.grouvi.app.App
import im.grouvi.app.core.LogHelper
import im.grouvi.app.entity.Gallery
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.helpers.MediaHelper

import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

/** Reads the device's photos and videos from the media store; each reload's result is emitted on subject. */
object MediaLoader {
    /**
     * This holds no value until the first reload finishes, and reload never calls onError on it.
     */
    val subject: BehaviorSubject<Gallery> = BehaviorSubject.create()

    fun reload() {
        Schedulers.io().createWorker().schedule {
            val entries = try {
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaHelper.MediaType.IMAGE) +
                        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaHelper.MediaType.VIDEO)
            } catch (e: SecurityException) {
                // No permission to read the device's media: nothing to show.
                LogHelper.e(e)
                emptyList()
            }
            // Each query comes back sorted, but the two lists still have to be merged by date. For
            // example, an image added at 100 and a video added at 150 put the video first.
            subject.onNext(Gallery(entries.sortedByDescending { it.second }.map { it.first }))
        }
    }

    /** The files of one kind, each with the time it was added. */
    private fun query(uri: Uri, type: MediaHelper.MediaType): List<Pair<MediaEntry, Long>> {
        val video = type == MediaHelper.MediaType.VIDEO
        val columns = listOfNotNull(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, if (video) MediaStore.Video.VideoColumns.DURATION else null)
        val list = ArrayList<Pair<MediaEntry, Long>>()
        App.context.contentResolver.query(uri, columns.toTypedArray(), null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")?.use {
            while (it.moveToNext()) {
                // Rows without a file path are skipped.
                val path = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) ?: continue
                // Only video queries ask for the duration column, so images always get 0.
                val duration = if (video) it.getLong(it.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION)) else 0
                list += MediaEntry(type, path, duration, it.getString(it.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME))) to
                        it.getLong(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED))
            }
        }
        return list
    }
}
