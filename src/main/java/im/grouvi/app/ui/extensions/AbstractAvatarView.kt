package im.grouvi.app.ui.extensions

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest

import im.grouvi.app.R

abstract class AbstractAvatarView : FrameLayout {

    lateinit var avatarDraweeView: SimpleDraweeView
    private lateinit var avatarHolder: FrameLayout

    abstract val roundingParams: RoundingParams?

    // A view made in code is never inflated, so it finishes itself here.
    constructor(context: Context) : super(context) {
        initializeViews()
        onFinishInflate()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeViews()
    }

    private fun initializeViews() {
        View.inflate(context, R.layout.view_avatar, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // avatar_holder exists only after the constructor's inflate has added the children of
        // view_avatar.
        avatarHolder = this.findViewById(R.id.avatar_holder)

        avatarDraweeView = SimpleDraweeView(context)
        // roundingParams is read here rather than in a constructor, so a subclass property
        // initializer has already run. During the superclass constructor it would still be null,
        // which is why every subclass gives it as a getter: a view made in code reads it there.
        avatarDraweeView.hierarchy = GenericDraweeHierarchyBuilder(resources)
                .setFadeDuration(300)
                .setRoundingParams(roundingParams)
                .build()
        avatarDraweeView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        avatarHolder.addView(avatarDraweeView)
    }

    protected fun loadImage(url: String? = null,
                            lowResImageUrl: String? = null) {

        val listener = object : BaseControllerListener<ImageInfo>() {
            override fun onFailure(id: String?, throwable: Throwable?) {
                onImageLoadFail()
            }
        }

        val builder = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setOldController(avatarDraweeView.controller)

        // A null url sets no main URI on the request.
        if (url != null)
            builder.setUri(Uri.parse(url))

        // isEmpty is true for both null and "", so neither one adds a low-res request.
        if (!TextUtils.isEmpty(lowResImageUrl))
            builder.setLowResImageRequest(ImageRequest.fromUri(Uri.parse(lowResImageUrl)))

        avatarDraweeView.controller = builder.build()
    }

    open fun onImageLoadFail() {}
}
