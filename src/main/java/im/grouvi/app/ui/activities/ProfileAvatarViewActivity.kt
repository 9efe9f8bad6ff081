package im.grouvi.app.ui.activities

import android.os.Bundle
import android.widget.FrameLayout
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.entity.User
import im.grouvi.app.ui.fragments.AvatarViewFragment

/** A user's avatar over the whole screen, zoomable, the thumbnail standing in until the picture loads; a tap closes it. */
class ProfileAvatarViewActivity : BaseMediaViewActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = GsonFactory.gson.fromJson(intent.getStringExtra(Constants.KEY_USER), User::class.java)
        setContentView(FrameLayout(this).apply { id = R.id.media_pager })
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                .add(R.id.media_pager, AvatarViewFragment.newInstance(user.avatarThumb.orEmpty(), user.avatar.orEmpty())).commit()
    }
}
