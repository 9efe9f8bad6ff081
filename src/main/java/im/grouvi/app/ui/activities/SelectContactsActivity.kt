package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.R

/** Choosing phone contacts to invite. Its content comes with the work on that screen; for now it opens under its title. */
class SelectContactsActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_invite_friends)
    }

    companion object {
        fun start(context: Context, multiSelect: Boolean) {
            context.startActivity(Intent(context, SelectContactsActivity::class.java))
        }
    }
}
