package im.grouvi.app.ui.activities

import android.graphics.Color
import android.os.Bundle
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.entity.User

/** A user's avatar over the whole screen, the thumbnail standing in until the picture loads; a tap closes it. */
class ProfileAvatarViewActivity : AppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = GsonFactory.gson.fromJson(intent.getStringExtra(Constants.KEY_USER), User::class.java)
        setContentView(SimpleDraweeView(this).apply {
            setBackgroundColor(Color.BLACK)
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            controller = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(ImageRequest.fromUri(user.avatarThumb))
                .setImageRequest(ImageRequest.fromUri(user.avatar))
                .build()
            setOnClickListener { finish() }
        })
    }
}
