/*
 * Draws one image or video attachment into a parent view's canvas at a given rectangle, with a
 * Fresco DraweeHolder as the image and overlays for the download or play button, a video meta
 * badge and a circular progress ring. bind shows a thumbnail, or a local original, through a
 * retaining data-source supplier, and the controller listener swaps in the resized full image when
 * the first image arrives; on failure the holder either starts a download or falls back to the
 * thumbnail. Download, upload and conversion progress arrive from Rx subjects observed on the main
 * thread, and each subscription is stored in one map under a fixed key, so each kind is subscribed
 * at most once. bind does not clear that map, which unbind empties, so unbind runs between binds.
 * Bounds are set through setPositionAndSize or setSize and read by draw, the button drawing and
 * the hit test.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import android.view.View

import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeHolder
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.backend.ActionSubscriber
import im.grouvi.app.backend.DownloadSubscriber
import im.grouvi.app.core.ConverterPool
import im.grouvi.app.core.Downloader
import im.grouvi.app.core.DownloaderPool
import im.grouvi.app.core.Uploader
import im.grouvi.app.core.UploaderPool
import im.grouvi.app.core.VideoConverter
import im.grouvi.app.entity.AttachmentCache
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.extensions.fresco.RetainingDataSourceSupplier

import java.io.File
import java.util.HashMap

import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.Subject

/**
 * Implements the supplier's Listener so that image failures from the retaining supplier reach
 * onRetainingDataSourceFailure.
 */
class MediaHolder(private val parent: View, invalidater: CircularProgress.Invalidater,
                  private val draweeHolder: DraweeHolder<GenericDraweeHierarchy>) :
        RetainingDataSourceSupplier.Listener {

    private val TAG = "MediaHolder"

    /**
     * Bounds of the media in the parent's canvas coordinates; only setPositionAndSize and setSize
     * change them.
     */
    var x: Int = 0
        private set
    var y: Int = 0
        private set
    var width: Int = 0
        private set
    var height: Int = 0
        private set

    /**
     * Rectangle of the video meta text and icon, without padding; createVideoMetaLayout computes
     * it from the bounds at call time, so a later bounds change does not move it until that method
     * runs again.
     */
    private var metaX: Int = 0
    private var metaY: Int = 0
    private var metaWidth: Int = 0
    private var metaHeight: Int = 0

    private val circularProgress: CircularProgress = CircularProgress(invalidater)

    // assets
    private val videoMetaBackground = App.d(R.drawable.rounded_corner_bg)
    private val videoMetaIcon = Theme.VIDEO_ICON

    // current loading image
    private var mediaAttachment: MediaAttachment? = null
    private var mediaAttachmentCache: AttachmentCache? = null
    /**
     * downloaded becomes true when the local smartMediaPath file is seen after an image is set, or
     * when a download succeeds; loaded gates every overlay in draw.
     */
    private var downloaded: Boolean = false
    private var loaded: Boolean = false
    private var videoMetaLayout: StaticLayout? = null
    private var progressVisible: Boolean = false
    /**
     * Non-null while a download for this mediaUrl is running; a click then cancels it, and
     * onFinish clears it.
     */
    private var downloader: Downloader? = null
    /**
     * Stays false until the first image-set callback has switched the supplier to the full-size
     * request, so that switch happens once per bind.
     */
    var settingBigImage = false
    /**
     * Last request handed to the supplier; the failure handler compares it with the thumbnail URL.
     */
    private var imageRequest: ImageRequest? = null

    private val retainingSupplier = RetainingDataSourceSupplier<CloseableReference<CloseableImage>>(this)

    /**
     * At most one subscription per key below; unbind unsubscribes and clears all of them.
     */
    private val transferSubscriptions: HashMap<String, Subscription> = HashMap()
    private val DOWNLOAD_SUBSCRIPTION = "download_subscription"
    private val UPLOAD_SUBSCRIPTION = "upload_subscription"
    private val UPLOADER_POOL_SUBSCRIPTION = "uploader_pool_subscription"
    private val CONVERTER_SUBSCRIPTION = "converter_subscription"
    private val CONVERTER_POOL_SUBSCRIPTION = "converter_pool_subscription"

    fun setPositionAndSize(x: Int, y: Int, width: Int, height: Int) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
        // The progress ring is centred in the rectangle, e.g. x=10 and width=200 give a centre x
        // of 110.
        circularProgress.setBounds(x + width / 2, y + height / 2)
    }

    /**
     * Keeps x and y, so the ring's centre moves by half of the size change.
     */
    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        circularProgress.setBounds(x + width / 2, y + height / 2)
    }

    fun bind(mediaAttachment: MediaAttachment, mediaAttachmentCache: AttachmentCache?, uploading: Boolean) {
        // Returns before any state changes, so the previous attachment's state stays in place.
        if (mediaAttachment.mediaUrl == null) return

        this.mediaAttachment = mediaAttachment
        this.mediaAttachmentCache = mediaAttachmentCache

        loaded = false
        downloaded = false
        progressVisible = false

        // A download already running for the same URL in the pool is reattached, so its progress
        // shows here as well.
        downloader = DownloaderPool.getDownloader(mediaAttachment.mediaUrl!!)
        if (downloader != null) {
            subscribeForDownloader()
        }

        if (uploading) {
            // An upload that has already finished shows a full ring.
            if (mediaAttachment.isMediaUploaded) {
                circularProgress.setDownloadingProgress(1.0f)
            }

            val uploader = UploaderPool.getUploader(mediaAttachment.mediaPath)
            if (uploader != null) {
                subscribeForUploader(uploader)
            } else {
                // No uploader yet, so the pool's subject is watched for one whose path matches
                // mediaPath.
                subscribeForUploaderPool()
            }

            if (mediaAttachment.isVideo) {
                val converter = ConverterPool.getConverter(mediaAttachment.mediaPath)
                if (converter != null) {
                    subscribeForConverter(converter)
                } else {
                    subscribeForConverterPool()
                }
            }
        }

        // A video with no local file shows its overlays at once; with downloaded false, the badge
        // shows the size layout.
        if (mediaAttachment.isVideo && !File(mediaAttachment.smartMediaPath).exists()) {
            loaded = true
            createVideoMetaLayout()
            parent.invalidate()
        }

        // Builds a new controller on the retaining supplier for each bind; the requests below only
        // swap the supplier's source.
        setupImage()

        val originalMediaPath = mediaAttachment.originalMediaPath
        if (originalMediaPath != null && originalMediaPath.isNotEmpty()) {
            // A local original skips the thumbnail step, so settingBigImage is set first to stop
            // the image-set callback from requesting the big image again.
            settingBigImage = true
            loaded = true

            setImageDataSourceSupplier(MediaHelper.getImageRequestWithResize(originalMediaPath))
        } else {
            // With no original path, thumbUrl must be non-null, or the non-null assertion throws.
            val thumbUrl = mediaAttachment.thumbUrl!!
            setImageDataSourceSupplier(MediaHelper.getThumbnailRequest(thumbUrl))
        }
    }

    /**
     * Unsubscribing only stops callbacks here; the downloader is not cancelled, so a later bind
     * can reattach to it through DownloaderPool.
     */
    fun unbind() {
        mediaAttachment = null
        mediaAttachmentCache = null

        for (subscription in transferSubscriptions.values) {
            subscription.unsubscribe()
        }
        transferSubscriptions.clear()

        loaded = false
        settingBigImage = false
    }

    fun onDetach() {
        draweeHolder.onDetach()
    }

    /**
     * The drawee's bounds are reset on every frame, so bounds changes need no other step before a
     * redraw.
     */
    fun draw(canvas: Canvas) {
        val topLevelDrawable = draweeHolder.topLevelDrawable
        topLevelDrawable.setBounds(x, y, x + width, y + height)
        topLevelDrawable.draw(canvas)

        if (loaded) {
            // The download button shows only while nothing is downloaded and no download is
            // running.
            if (!downloaded && downloader == null) {
                Theme.DOWNLOAD_ICON?.let {
                    drawButton(canvas, it)
                }
            }

            // loaded is true only while bound, since unbind resets it, so the assertion holds
            // after bind.
            if (mediaAttachment!!.isVideo) {
                if (downloaded) {
                    Theme.PLAY_ICON?.let {
                        drawButton(canvas, it)
                    }
                }

                if (videoMetaLayout != null) {
                    // The background is the meta rectangle grown by the horizontal and vertical
                    // padding on each side.
                    videoMetaBackground?.setBounds(metaX - Theme.PADDING_VIDEO_META, metaY - Theme.PADDING_VIDEO_META_VERTICAL,
                            metaX + metaWidth + Theme.PADDING_VIDEO_META, metaY + metaHeight + Theme.PADDING_VIDEO_META_VERTICAL)
                    videoMetaBackground?.draw(canvas)

                    canvas.save()
                    // Centres the icon vertically on the text, e.g. text height 40 and icon height
                    // 24 give an offset of 8.
                    canvas.translate(metaX.toFloat(), (metaY + (metaHeight - (videoMetaIcon?.intrinsicHeight ?: 0)) / 2).toFloat())
                    videoMetaIcon?.setBounds(0, 0, videoMetaIcon.intrinsicWidth, videoMetaIcon.intrinsicHeight)
                    videoMetaIcon?.draw(canvas)
                    canvas.restore()

                    canvas.save()
                    // The text starts after the icon width plus the icon padding.
                    canvas.translate((metaX + (videoMetaIcon?.intrinsicWidth ?: 0) + Theme.PADDING_VIDEO_META_ICON).toFloat(), metaY.toFloat())
                    videoMetaLayout!!.draw(canvas)
                    canvas.restore()
                }
            }

            if (progressVisible) {
                circularProgress.draw(canvas)
            }
        }
    }

    private fun drawButton(canvas: Canvas, drawable: Drawable) {
        canvas.drawCircle((x + width / 2).toFloat(), (y + height / 2).toFloat(), Theme.RADIUS_MEDIA_BUTTON.toFloat(), Theme.mediaButtonPaint)
        LayoutHelper.setDrawableBoundsCenter(drawable, x + width / 2, y + height / 2)
        drawable.draw(canvas)
    }

    /**
     * Uses the duration layout once downloaded and the size layout before that, and anchors the
     * badge to the bottom right; e.g. x=0, width=300, margin 8, padding 6 and metaWidth 100 give
     * metaX=186.
     */
    private fun createVideoMetaLayout() {
        if (mediaAttachment != null && mediaAttachment!!.isVideo) {
            videoMetaLayout = if (downloaded) {
                mediaAttachmentCache?.videoDurationMetaLayout
            } else {
                mediaAttachmentCache?.videoSizeMetaLayout
            }

            if (videoMetaLayout != null) {
                // Only the first line's width counts, so the badge is sized for single-line text.
                val textWidth = videoMetaLayout?.getLineWidth(0)?.toInt() ?: 0
                metaWidth = textWidth + (videoMetaIcon?.intrinsicWidth ?: 0) + Theme.PADDING_VIDEO_META_ICON
                metaHeight = videoMetaLayout?.height ?: 0

                metaX = x + width - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META - metaWidth
                metaY = y + height - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META_VERTICAL - metaHeight
            }
        }
    }

    /**
     * Returns false only when the media is loaded and downloaded, leaving the click to the caller;
     * otherwise it cancels a running download, starts one, or does nothing before loading, and
     * returns true.
     */
    fun onClick(): Boolean {
        if (downloader != null) {
            downloader?.cancel()
        } else if (loaded) {
            if (downloaded) {
                return false
            } else {
                startDownload()
            }
        }
        return true
    }

    fun checkClicked(x: Float, y: Float): Boolean {
        // Strict comparisons, so a touch exactly on an edge does not count.
        return x > this.x && x < this.x + width && y > this.y && y < this.y + height
    }

    /**
     * If auto-download is allowed, a failed image that is not yet downloaded starts a download.
     * Anything else falls back to the thumbnail, unless the thumbnail is what failed.
     */
    override fun onRetainingDataSourceFailure() {
        // Only images auto-download here; a failed video always takes the thumbnail branch.
        if (Helper.isAutoDownloadAllowed() && mediaAttachment != null && mediaAttachment!!.isImage && !downloaded) {
            startDownload()
        } else {
            // An attachment bound from its local original may have no thumbnail to fall back to.
            val thumbUrl = mediaAttachment?.thumbUrl
            if (thumbUrl != null && imageRequest?.sourceUri?.toString() != thumbUrl) setImageDataSourceSupplier(MediaHelper.getThumbnailRequest(thumbUrl))
        }
    }

    /**
     * The first image set while settingBigImage is false is the thumbnail, which marks the holder
     * loaded and requests the resized smartMediaPath image; every later image instead checks for
     * the local file and refreshes the video badge.
     */
    private fun setupImage() {
        val builder = Fresco.newDraweeControllerBuilder()
                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                    override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
                        if (!settingBigImage && mediaAttachment != null) {
                            settingBigImage = true
                            loaded = true
                            setImageDataSourceSupplier(MediaHelper.getImageRequestWithResize(mediaAttachment!!.smartMediaPath))
                        } else {
                            // Whether the file exists on disk decides downloaded, whatever
                            // produced the image.
                            if (mediaAttachment != null && File(mediaAttachment?.smartMediaPath).exists()) {
                                downloaded = true
                            }

                            if (mediaAttachment != null && mediaAttachment!!.isVideo) {
                                // Rebuilt so that the duration badge replaces the size badge once
                                // the file exists.
                                createVideoMetaLayout()
                                parent.invalidate()
                            }
                        }
                        super.onIntermediateImageSet(id, imageInfo)
                    }

                    // The retaining source has multiple results, so Fresco hands each of its images here.
                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) = onIntermediateImageSet(id, imageInfo)
                })
                .setOldController(draweeHolder.controller)
        builder.setDataSourceSupplier(retainingSupplier)

        draweeHolder.controller = builder.build()
    }

    /**
     * Skips a key that is already present; observing on the main thread lets subscribers change
     * view state and call invalidate.
     */
    private fun <T> setSubscription(subscriptionType: String, subject: Subject<T, T>, subscriber: Subscriber<T>) {
        if (!transferSubscriptions.containsKey(subscriptionType)) {
            val subscription = subject.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber)
            transferSubscriptions.put(subscriptionType, subscription)
        }
    }

    private fun startDownload() {
        // downloader is assigned before subscribeForDownloader because that method asserts it is
        // non-null.
        downloader = DownloaderPool.startDownloader(mediaAttachment!!.mediaUrl!!, mediaAttachment!!.mediaPath)
        subscribeForDownloader()

        circularProgress.setDownloadingProgress(0f)
        parent.invalidate()
    }

    private fun subscribeForDownloader() {
        // Shows the ring even when the download subscription already exists.
        progressVisible = true
        if (!transferSubscriptions.containsKey(DOWNLOAD_SUBSCRIPTION)) {
            setSubscription(DOWNLOAD_SUBSCRIPTION, downloader!!.subject,
                    object : DownloadSubscriber<Float>() {
                        override fun onNoConnection() {
                            // ignore
                        }

                        override fun onSuccess() {
                            // Reloads from the local file; the image-set callback then confirms
                            // downloaded and rebuilds the video badge.
                            downloaded = true
                            if (mediaAttachment != null) {
                                setImageDataSourceSupplier(MediaHelper.getImageRequestWithResize(mediaAttachment!!.smartMediaPath))
                            }
                        }

                        override fun onFailure() {
                            parent.invalidate()
                        }

                        // Removing the key lets a later startDownload subscribe again, and
                        // clearing downloader lets draw show the download button again if the file
                        // never arrived.
                        override fun onFinish() {
                            progressVisible = false
                            downloader = null
                            transferSubscriptions[DOWNLOAD_SUBSCRIPTION]?.unsubscribe()
                            transferSubscriptions.remove(DOWNLOAD_SUBSCRIPTION)
                        }

                        override fun onProgress(progress: Float) {
                            circularProgress.setDownloadingProgress(progress)
                        }
                    })
        }
    }

    private fun setImageDataSourceSupplier(imageRequest: ImageRequest) {
        this.imageRequest = imageRequest
        // FULL_FETCH lets the pipeline go to the network as well as the caches; the retaining
        // supplier keeps the current image shown until the new source delivers.
        retainingSupplier.setSupplier(Fresco.getImagePipeline().getDataSourceSupplier(imageRequest, null, ImageRequest.RequestLevel.FULL_FETCH))
    }

    private fun subscribeForUploader(uploader: Uploader) {
        progressVisible = true
        // Each call resets the ring to 0, even when the subscription below already exists.
        circularProgress.setUploadingProgress(0f)
        parent.invalidate()

        if (!transferSubscriptions.containsKey(UPLOAD_SUBSCRIPTION)) {
            setSubscription(UPLOAD_SUBSCRIPTION, uploader.progressSubject,
                    object : ActionSubscriber<Float>() {
                        override fun onNext(progress: Float?) {
                            // The subject must not emit null, or the assertion throws.
                            circularProgress.setUploadingProgress(progress!!)
                        }
                    })
        }
    }

    private fun subscribeForConverter(converter: VideoConverter) {
        progressVisible = true
        circularProgress.setConvertingProgress(0f)
        parent.invalidate()

        if (!transferSubscriptions.containsKey(CONVERTER_SUBSCRIPTION)) {
            setSubscription(CONVERTER_SUBSCRIPTION, converter.progressSubject,
                    object : ActionSubscriber<Float>() {
                        override fun onNext(progress: Float?) {
                            circularProgress.setConvertingProgress(progress!!)
                        }
                    })
        }
    }

    /**
     * Stays subscribed until unbind, so a matching uploader that appears later still attaches; the
     * existing upload key stops a second subscription.
     */
    private fun subscribeForUploaderPool() {
        if (!transferSubscriptions.containsKey(UPLOADER_POOL_SUBSCRIPTION)) {
            setSubscription(UPLOADER_POOL_SUBSCRIPTION, UploaderPool.uploaderSubject,
                    object : ActionSubscriber<Uploader>() {
                        override fun onNext(uploader: Uploader) {
                            // Asserts that an attachment is bound, which holds while the
                            // subscription exists because unbind removes it.
                            if (uploader.path == mediaAttachment!!.mediaPath) {
                                subscribeForUploader(uploader)
                            }
                        }
                    })
        }
    }

    /**
     * Works like the uploader pool watch, for video converters matched on mediaPath.
     */
    private fun subscribeForConverterPool() {
        if (!transferSubscriptions.containsKey(CONVERTER_POOL_SUBSCRIPTION)) {
            setSubscription(CONVERTER_POOL_SUBSCRIPTION, ConverterPool.converterSubject,
                    object : ActionSubscriber<VideoConverter>() {
                        override fun onNext(converter: VideoConverter) {
                            if (converter.path == mediaAttachment!!.mediaPath) {
                                subscribeForConverter(converter)
                            }
                        }
                    })
        }
    }
}
