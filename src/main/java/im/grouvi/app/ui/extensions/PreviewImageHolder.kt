/*
 * Draws an image preview into a parent view's canvas, choosing between the full image, a
 * thumbnail, a download button and a GIF label. bind resets state, positions the GIF label and
 * checks Fresco's memory and disk caches: a cached or auto-downloaded image goes to loadImage, and
 * otherwise a thumbnail is loaded and onClick later starts the full download. The flags loaded,
 * downloading and downloaded are set by controller listener callbacks and read by draw and
 * onClick. Each callback invalidates parent so draw runs again with the new state.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeHolder
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.AttachmentCache
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.extensions.fresco.progressbar.CircleProgressBarDrawable

class PreviewImageHolder(
    private val parent: View,
    private val draweeHolder: DraweeHolder<GenericDraweeHierarchy>
) {
    private val metaBackground = App.d(R.drawable.rounded_corner_bg)
    /**
     * Read once at construction, so a holder keeps the auto-download setting it was created with.
     */
    private val autoDownload = Helper.isAutoDownloadAllowed()
    private var downloaded = false
    private var downloading = false
    private var loaded = false

    private var width = 0
    private var height = 0

    // Gif stuff
    private var metaLayout: StaticLayout? = null
    private var metaWidth = 0
    private var metaHeight = 0
    private var metaX = 0
    private var metaY = 0
    private var imagePreviewAttachment: ImagePreviewAttachment? = null

    /**
     * True whenever no listener has set loaded yet, so it is also true while a load is still in
     * progress.
     */
    fun isDownloadFailed() : Boolean {
        return !loaded
    }

    fun bind(previewImage: ImagePreviewAttachment, w: Int, h: Int, cache: AttachmentCache?) {
        // Clears the flags and the progress bar so nothing from the previously bound attachment
        // carries over.
        unbind()
        imagePreviewAttachment = previewImage
        width = w
        height = h
        // createMetaLayout reads imagePreviewAttachment, width and height, so it must run after
        // they are assigned.
        createMetaLayout(cache?.gifTextLayout)
        checkImageCache(previewImage.url, previewImage.thumbUrl)
    }

    fun unbind() {
        downloaded = false
        downloading = false
        loaded = false
        imagePreviewAttachment = null
        metaLayout = null
        // With the attachment null, every listener callback returns early, so late results from an
        // old load change no flags.
        draweeHolder.hierarchy.setProgressBarImage(null)
    }

    fun draw(canvas: Canvas) {
        val drawable = draweeHolder.topLevelDrawable
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)

        // Overlays appear only in manual mode, once something has loaded and no download is
        // running.
        if (loaded && !autoDownload && !downloading) {
            if (!downloaded && Theme.DOWNLOAD_ICON != null) {
                drawButton(canvas, Theme.DOWNLOAD_ICON!!)
            }

            // The background rectangle extends the text bounds by the horizontal and vertical meta
            // padding on each side.
            if (imagePreviewAttachment!!.isGif && !downloaded && metaLayout != null) {
                metaBackground?.setBounds(
                    metaX - Theme.PADDING_VIDEO_META,
                    metaY - Theme.PADDING_VIDEO_META_VERTICAL,
                    metaX + metaWidth + Theme.PADDING_VIDEO_META,
                    metaY + metaHeight + Theme.PADDING_VIDEO_META_VERTICAL
                )
                metaBackground?.draw(canvas)
                // Save and restore keep the translation from affecting whatever the parent draws
                // afterwards.
                canvas.save()
                canvas.translate(metaX.toFloat(), metaY.toFloat())
                metaLayout!!.draw(canvas)
                canvas.restore()
            }
        }
    }

    private fun drawButton(canvas: Canvas, d: Drawable) {
        // Integer division centres the button; for example, a width of 301 gives a centre x of
        // 150.
        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), Theme.RADIUS_MEDIA_BUTTON.toFloat(), Theme.mediaButtonPaint)
        LayoutHelper.setDrawableBoundsCenter(d, width / 2, (height / 2))
        d.draw(canvas)
    }

    private fun createMetaLayout(gifLayout: StaticLayout?) {
        // Called only from bind after unbind, so downloaded is false here and only the GIF check
        // decides.
        if (!imagePreviewAttachment!!.isGif || downloaded) {
            metaLayout = null
            return
        }
        metaLayout = gifLayout
        metaWidth = metaLayout?.getLineWidth(0)?.toInt() ?: 0
        metaHeight = metaLayout?.height ?: 0
        // Places the label's padded box MARGIN_VIDEO_META from the right edge: width 400, margin
        // 8, padding 6 and text 50 give metaX 336, with the box ending at 392. A null gifLayout
        // leaves the sizes at 0, and draw skips the label.
        metaX = width - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META - metaWidth
        metaY = height - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META_VERTICAL - metaHeight
    }

    fun onClick(): Boolean {
        // Returns true only when this call starts a download; it is ignored before anything loads,
        // during a download and after one finishes.
        if (!loaded || downloaded || downloading) {
            return false
        }
        downloading = true
        draweeHolder.hierarchy.setProgressBarImage(CircleProgressBarDrawable())
        // An empty or null thumbUrl falls back to the full URL for the low-res request.
        val thumbUrl = if (TextUtils.isEmpty(imagePreviewAttachment!!.thumbUrl))
            imagePreviewAttachment!!.url
        else
            imagePreviewAttachment!!.thumbUrl
        val imageUrl = imagePreviewAttachment!!.url
        loadImage(imageUrl, thumbUrl!!)
        return true
    }

    private fun checkImageCache(imgUrl: String, thumbUrl: String?) {
        val pipeline = Fresco.getImagePipeline()
        val uri = Uri.parse(imgUrl)
        val thumb = if (TextUtils.isEmpty(thumbUrl)) imgUrl else thumbUrl
        // A cached image loads in full at once, without a placeholder or progress bar.
        if (pipeline.isInBitmapMemoryCache(uri)) {
            loadImage(imgUrl, thumb!!)
            return
        }
        if (pipeline.isInDiskCacheSync(uri)) {
            loadImage(imgUrl, thumb!!)
            return
        }

        // The placeholder shows only for uncached images, until the thumbnail or full image
        // arrives.
        draweeHolder.hierarchy.setPlaceholderImage(
            ContextCompat.getDrawable(App.context, R.drawable.image_link_placeholder),
            ScalingUtils.ScaleType.CENTER_CROP
        )

        if (autoDownload) {
            downloading = true
            draweeHolder.hierarchy.setProgressBarImage(CircleProgressBarDrawable())
            loadImage(imgUrl, thumb!!)
        } else {
            // MediaHelper may supply a request even in manual mode. If it does, the return exits
            // checkImageCache from inside the inline let, so no thumbnail is loaded.
            imagePreviewAttachment?.let { attachment ->
                val request = MediaHelper.getImageRequest(attachment, autoDownload)
                request?.let {
                    loadImage(imgUrl, thumb!!, it)
                    return
                }
            }
            loadThumb(thumb!!)
        }
    }

    /**
     * On success all three flags mark the image as done. On failure the listener falls back to
     * loadThumb, so loaded then depends on the thumbnail. The low-res request is shown until the
     * main request completes.
     */
    private fun loadImage(imageUrl: String, thumbUrl: String, imageRequest: ImageRequest? = null) {
        val listener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                if (imagePreviewAttachment == null) {
                    return
                }
                downloading = false
                downloaded = true
                loaded = true
                parent.invalidate()
            }

            override fun onFailure(id: String?, throwable: Throwable?) {
                if (imagePreviewAttachment == null) {
                    return
                }
                downloading = false
                downloaded = false
                parent.invalidate()
                loadThumb(thumbUrl)
            }
        }
        val controller = Fresco.newDraweeControllerBuilder()
            .setControllerListener(listener)
            .setLowResImageRequest(MediaHelper.getGifThumbnailRequest(thumbUrl))
            .setImageRequest(imageRequest ?: ImageRequest.fromUri(imageUrl))
            .setOldController(draweeHolder.controller)
            .setAutoPlayAnimations(true)
            .build()

        draweeHolder.controller = controller
    }

    private fun loadThumb(thumbUrl: String) {
        // Clearing downloading here lets a failed full download return to the download-button
        // state.
        downloading = false
        val listener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                if (imagePreviewAttachment == null) {
                    return
                }
                // loaded is true while downloaded stays false, so draw shows the download button
                // and onClick can start the download.
                loaded = true
                parent.invalidate()
            }

            override fun onFailure(id: String?, throwable: Throwable?) {
                if (imagePreviewAttachment == null) {
                    return
                }
                // loaded stays false, so onClick refuses and isDownloadFailed reports true.
                parent.invalidate()
            }
        }
        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(MediaHelper.getGifThumbnailRequest(thumbUrl))
            .setControllerListener(listener)
            .setOldController(draweeHolder.controller)
            .build()
        draweeHolder.controller = controller
    }
}
