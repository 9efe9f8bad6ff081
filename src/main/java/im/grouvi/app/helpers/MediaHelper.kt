package im.grouvi.app.helpers

import android.content.res.Resources
import android.net.Uri
import android.support.v4.content.FileProvider

import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import im.grouvi.app.App
import im.grouvi.app.entity.attachment.IMediaItem

import java.io.File

/** Fresco requests for media: local files at screen size, server thumbnails, pictures of links. */
object MediaHelper {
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

    /** A content address other apps may read the app's media file by (see res/xml/file_paths). */
    fun getFileUriViaFileProvider(file: File): Uri = FileProvider.getUriForFile(App.context, App.context.packageName + ".fileprovider", file)
}
