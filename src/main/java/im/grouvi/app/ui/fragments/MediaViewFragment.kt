/*
 * Shows one media item in a drawee and lets the user download its full file, cancel that download,
 * or open the item. The item travels as JSON in the fragment arguments and is parsed back in
 * onCreate. loadImageToDrawee always shows the thumbnail as the low-res image, and adds the full
 * image only when MediaHelper can build a request for it. A Downloader from DownloaderPool reports
 * progress through one main-thread subscription. Success marks the item downloaded and reloads the
 * drawee; finish clears both the downloader and the subscription.
 */
package im.grouvi.app.ui.fragments

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.imagepipeline.image.ImageInfo
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.DownloadSubscriber
import im.grouvi.app.core.Downloader
import im.grouvi.app.core.DownloaderPool
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.activities.MediaViewActivity

import java.io.File

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class MediaViewFragment : BaseMediaViewFragment() {

    companion object {
        const val keyGalleryItem = "gallery_item"

        fun newInstance(mediaItem: IMediaItem): MediaViewFragment {
            return MediaViewFragment().apply {
                arguments = Bundle().also {
                    // The item is stored as a JSON string, and onCreate parses it back with Gson
                    // into IMediaItem.
                    it.putString(keyGalleryItem, mediaItem.toJsonString(IMediaItem::class.java))
                }
            }
        }
    }

    private var mediaItem: IMediaItem? = null
    private var downloaded = false
    private var autoDownloadAllowed = false
    private var downloadSubscription: Subscription? = null
    private var downloader: Downloader? = null

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument or malformed JSON leaves mediaItem null, but later methods
        // dereference it with !!, so they expect a parsed item.
        mediaItem = arguments?.getString(keyGalleryItem)?.let {
            try {
                GsonFactory.gson.fromJson<IMediaItem?>(it, object : TypeToken<IMediaItem>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }
    }

    override
    fun onDestroy() {
        super.onDestroy()
        // Only the subscription is dropped here; the downloader is not cancelled.
        downloadSubscription?.unsubscribe()
    }

    override
    fun setInitialElements() {
        progressView?.progress = 0F
        // The pool is asked for a downloader already tied to this URL; when one is returned, its
        // progress is subscribed to at once instead of starting a second download.
        downloader = mediaItem?.mediaUrl?.let { DownloaderPool.getDownloader(it) }
        if (downloader != null)
            subscribeForDownloader()
        actionButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // While a downloader is set, the button cancels it; otherwise the tap either opens
                // the item or starts a download.
                if (downloader != null)
                    downloader?.cancel()
                else
                    handleClick()
            }
        })
        autoDownloadAllowed = Helper.isAutoDownloadAllowed()
    }

    private fun handleClick() {
        // isAdded is checked before casting activity, so a tap after detach does nothing.
        if (downloaded && isAdded)
            (activity as? MediaViewActivity)?.onSingleTapConfirmed()
        else if (downloader == null)
            startDownload()
    }

    override fun loadImageToDrawee() {
        val controllerListener: ControllerListener<ImageInfo?> = object : BaseControllerListener<ImageInfo?>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                syncControls()
                // Auto-download starts only for images, and only after the final image is set and
                // none has been downloaded yet.
                if (!downloaded && autoDownloadAllowed && mediaItem!!.isImage())
                    startDownload()
            }

            override fun onFailure(id: String?, throwable: Throwable?) {
                syncControls()
            }
        }
        val controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(MediaHelper.getThumbnailRequest(mediaItem!!.thumbUrl!!))
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(true)
                .setOldController(draweeView.controller)
        val hierarchy = GenericDraweeHierarchyBuilder(resources)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build()
        // For a video, downloaded means its file exists at smartMediaPath. For an image, a full
        // request is always tried, and downloaded becomes true only if MediaHelper returns one.
        // For example, a video with no local file gets no full request, so only its thumbnail is
        // shown.
        val item = mediaItem
        if (item != null) {
            if (item.isVideo())
                downloaded = File(item.smartMediaPath).exists()
            if (item.isImage() || downloaded) {
                val imageRequest = MediaHelper.getImageRequest(item, autoDownloadAllowed)
                if (imageRequest != null) {
                    controllerBuilder.setImageRequest(imageRequest)
                    downloaded = true
                }
            }
        }
        draweeView.hierarchy = hierarchy
        draweeView.controller = controllerBuilder.build()
    }

    private fun syncControls() {
        // A downloaded image hides the button. An item that is not downloaded shows a close icon
        // while downloading and a download arrow otherwise. A downloaded video shows play.
        if (downloaded && !mediaItem!!.isVideo())
            actionButton?.visibility = View.GONE
        else {
            actionButton?.visibility = View.VISIBLE
            if (!downloaded)
                actionButton?.setImageResource(if (downloader != null) R.drawable.ic_close_white_24dp else R.drawable.ic_arrow_downward_white_24dp)
            else if (mediaItem!!.isVideo())
                actionButton?.setImageResource(R.drawable.ic_play_arrow_white_24dp)
        }
        progressView?.visibility = if (downloader == null) View.GONE else View.VISIBLE
    }

    private fun startDownload() {
        // This replaces any previous downloader reference, and the UI is switched to progress mode
        // before any event arrives.
        downloader = DownloaderPool.startDownloader(mediaItem!!.mediaUrl!!, mediaItem!!.mediaPath)
        subscribeForDownloader()
        progressView?.progress = 0F
        actionButton?.setImageResource(R.drawable.ic_close_white_24dp)
        progressView?.visibility = View.VISIBLE
    }

    private fun subscribeForDownloader() {
        // At most one subscription exists at a time; onFinish resets it to null so the next
        // download can subscribe again.
        if (downloadSubscription == null) {
            downloadSubscription = downloader!!.subject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : DownloadSubscriber<Float>() {
                        override fun onNoConnection() { }

                        override fun onProgress(progress: Float) {
                            progressView?.progress = progress
                        }

                        override fun onFailure() {
                            actionButton?.setImageResource(R.drawable.ic_arrow_downward_white_24dp)
                        }

                        override fun onSuccess() {
                            downloaded = true
                            // Reloading recomputes downloaded from the item, so for a video it
                            // checks the file on disk again.
                            loadImageToDrawee()
                            if (mediaItem!!.isVideo())
                                actionButton?.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                            else
                                actionButton?.visibility = View.GONE
                        }

                        override fun onFinish() {
                            progressView?.visibility = View.GONE
                            // Clearing downloader makes the button start a new download instead of
                            // cancelling, and hides progress in syncControls.
                            downloader = null
                            downloadSubscription!!.unsubscribe()
                            downloadSubscription = null
                        }
                    })
        }
    }
}
