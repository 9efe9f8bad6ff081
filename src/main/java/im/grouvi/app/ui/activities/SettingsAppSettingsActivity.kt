package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.R

/** The app administration hub for the app's owner and admins. Its content comes with the work on that screen; for now it opens under its title. */
class SettingsAppSettingsActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(getString(R.string.settings_cell_admin_settings, getString(R.string.app_name)))
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsAppSettingsActivity::class.java))
        }
    }
}
