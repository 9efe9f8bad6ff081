package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import im.grouvi.app.entity.User
import im.grouvi.app.R

/** Editing the user's profile and picture. Its content comes with the work on that screen; for now it opens under its title. */
class EditProfileActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_edit_profile)
    }

    companion object {
        fun start(context: Context, user: User, fragment: Fragment? = null) {
            context.startActivity(Intent(context, EditProfileActivity::class.java))
        }
    }
}
