package im.grouvi.app.helpers

import android.content.ContentUris
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.widget.Button

import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import com.yalantis.ucrop.UCrop

import im.grouvi.app.App
import im.grouvi.app.entity.attachment.IMediaItem

import java.io.File
import java.io.FileNotFoundException

/**
 * Fresco requests for media: local files at screen size, server thumbnails, pictures of links; the
 * app's media files (camera shots, crops), and what the picker needs of pictures.
 */
object MediaHelper {
    enum class MediaType { IMAGE, VIDEO }

    /** The folder for made pictures (crops, web images), ending in a separator. */
    val mediaCacheFolderPath: String get() = File(App.context.cacheDir, "media").path + File.separator

    private val appFolder get() = File(App.context.getExternalFilesDir(null) ?: App.context.filesDir, "camera")

    fun getFileInAppFolder(name: String) = File(appFolder.apply { mkdirs() }, name)

    /** Makes the folders that the file at path goes in. */
    fun createDirectories(path: String) {
        File(path).parentFile?.mkdirs()
    }

    fun getMediaType(path: String?): MediaType = when (path?.substringAfterLast('.')?.lowercase()) {
        "mp4", "3gp", "webm", "mkv", "mov" -> MediaType.VIDEO
        else -> MediaType.IMAGE
    }

    fun imageIsPng(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.outMimeType == "image/png"

    fun paintImageTransparencyIntoWhite(bitmap: Bitmap): Bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).also {
        Canvas(it).apply { drawColor(Color.WHITE); drawBitmap(bitmap, 0f, 0f, null) }
    }

    fun saveBitmapToFile(bitmap: Bitmap, path: String, quality: Int) {
        createDirectories(path)
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    /** A square JPEG crop, in an oval frame when asked. */
    fun defaultConfig(uCrop: UCrop, oval: Boolean): UCrop = uCrop.withAspectRatio(1f, 1f).withMaxResultSize(1024, 1024)
        .withOptions(UCrop.Options().apply {
            setCircleDimmedLayer(oval)
            setShowCropGrid(!oval)
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(90)
        })

    /**
     * Some camera apps also keep their own copy of a shot in the device's gallery. The newest gallery
     * item, when it is the same size as the file the camera wrote for us, is that copy: it is removed.
     * Returns the file's path; throws when the camera wrote nothing.
     */
    fun removeLatestDuplicateItem(file: File, isVideo: Boolean): String {
        if (!file.exists() || file.length() == 0L) throw FileNotFoundException(file.path)
        val uri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val resolver = App.context.contentResolver
        resolver.query(uri, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE),
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")?.use {
            if (it.moveToFirst()) {
                val path = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                if (path != file.path && it.getLong(it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)) == file.length()) {
                    resolver.delete(ContentUris.withAppendedId(uri, it.getLong(it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))), null, null)
                    File(path).delete()
                }
            }
        }
        return file.path
    }

    /** A small copy of the picture at path (a video's first frame), decoded to about size pixels. */
    fun decodeThumb(path: String, size: Int): Bitmap? {
        if (getMediaType(path) == MediaType.VIDEO) return videoFrame(path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(path, it) }
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** A video's first frame; null when it can't be read. */
    fun videoFrame(path: String): Bitmap? = android.media.MediaMetadataRetriever().run {
        try { setDataSource(path); getFrameAtTime(0) } catch (e: Exception) { null } finally { release() }
    }

    /** Shows the picture (or the video's first frame) at path as the button's background. */
    fun loadImageThumbIntoView(path: String?, button: Button) {
        path?.let { decodeThumb(it, 256) }?.let { button.background = BitmapDrawable(button.resources, it) }
    }

    fun getImageRequestWithResize(path: String): ImageRequest = Resources.getSystem().displayMetrics.widthPixels.let {
        ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(path))).setResizeOptions(ResizeOptions(it, it)).build()
    }

    fun getThumbnailRequest(url: String): ImageRequest = ImageRequest.fromUri(url)

    /** The downloaded copy if there is one, else the original when it may be downloaded; null otherwise. */
    fun getImageRequest(item: IMediaItem, autoDownload: Boolean): ImageRequest? = when {
        File(item.smartMediaPath).exists() -> getImageRequestWithResize(item.smartMediaPath)
        autoDownload -> ImageRequest.fromUri(item.mediaUrl)
        else -> null
    }

    /** The first frame only, so a GIF's thumbnail does not play. */
    fun getGifThumbnailRequest(url: String): ImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
        .setImageDecodeOptions(ImageDecodeOptions.newBuilder().setForceStaticImage(true).build()).build()

    /** A content address other apps may read (or, the camera, write) the app's media file by (see res/xml/file_paths). */
    fun getFileUriViaFileProvider(file: File): Uri = FileProvider.getUriForFile(App.context, App.context.packageName + ".fileprovider", file)
}
