package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.AppSession
import im.grouvi.app.R

/** Privacy: the phone number that the user's profile shows to others, and the terms of use accepted at login. */
class SettingsPrivacyActivity : ToolbarActivity() {
    override val layoutResourceId: Int = R.layout.activity_settings_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_privacy)
        addSettingRow(getString(R.string.settings_privacy_phone), AppSession.getUser()?.formattedPhoneNumber ?: "")
        addSettingRow(getString(R.string.login_eula)) { RichTextActivity.start(this) }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsPrivacyActivity::class.java))
        }
    }
}
