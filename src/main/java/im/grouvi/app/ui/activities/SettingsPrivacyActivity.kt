package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.R

/** Privacy settings. Nothing in the app's code or data names a privacy setting, so the screen has only its title. */
class SettingsPrivacyActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_privacy)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsPrivacyActivity::class.java))
        }
    }
}
