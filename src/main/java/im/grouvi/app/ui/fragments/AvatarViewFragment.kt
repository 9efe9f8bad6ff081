/*
 * Shows one avatar full screen in the zoomable media view, loading a thumbnail URL as the
 * low-resolution image while the full picture loads. newInstance puts both URLs in the fragment
 * arguments and onCreate reads them back. onCreate runs before the base class's onCreateView calls
 * loadImageToDrawee, so the URLs are already set when the request is built. The progress view
 * spins until the final image arrives or the load fails, and a failure puts up a placeholder.
 */
package im.grouvi.app.ui.fragments

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest

import im.grouvi.app.R

class AvatarViewFragment : BaseMediaViewFragment() {

    companion object {
        private const val KEY_AVATAR_THUMB = "key_avatar_thumb"
        private const val KEY_AVATAR_PICTURE = "key_avatar_picture"

        /**
         * Keeping the URLs in the arguments lets them survive when the system re-creates the
         * fragment.
         */
        fun newInstance(avatarThumb: String, avatar: String): AvatarViewFragment {
            val fragment = AvatarViewFragment()
            val bundle = Bundle()
            bundle.putString(KEY_AVATAR_THUMB, avatarThumb)
            bundle.putString(KEY_AVATAR_PICTURE, avatar)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var avatarThumbUrl : String? = null
    private var avatarUrl : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments both URLs stay null.
        avatarThumbUrl = arguments?.getString(KEY_AVATAR_THUMB)
        avatarUrl = arguments?.getString(KEY_AVATAR_PICTURE)
    }

    /**
     * An avatar needs no extra elements, so the action button keeps its layout state.
     */
    override fun setInitialElements() {

    }

    override fun loadImageToDrawee() {
        val controllerListener: ControllerListener<ImageInfo> = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                progressView?.visibility = View.GONE
            }

            override fun onFailure(id: String?, throwable: Throwable?) {
                // If the fragment is detached, activity is null and the placeholder is set to
                // null.
                progressView?.visibility = View.GONE
                draweeView.hierarchy?.setPlaceholderImage(
                    activity?.let {
                        ContextCompat.getDrawable(
                            it,
                            R.drawable.image_link_placeholder2
                        )
                    },
                    ScalingUtils.ScaleType.CENTER_CROP
                )
            }
        }

        progressView?.applyStyle(R.style.MediaProgressBarIndeterminate)
        progressView?.visibility = View.VISIBLE

        // Retaining the image on failure keeps the last image shown, such as the thumbnail, when
        // the full picture fails.
        val controller = Fresco.newDraweeControllerBuilder()
            .setLowResImageRequest(ImageRequest.fromUri(avatarThumbUrl))
            .setImageRequest(ImageRequest.fromUri(avatarUrl))
            .setControllerListener(controllerListener)
            .setAutoPlayAnimations(true)
            .setRetainImageOnFailure(true)
            .build()

        // FIT_CENTER shows the whole avatar inside the view without cropping.
        val hierarchy = GenericDraweeHierarchyBuilder(resources)
            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            .build()

        draweeView.controller = controller
        draweeView.hierarchy = hierarchy
    }
}
