/*
 * Shows three on/off settings for media downloads and for opening links, each stored in
 * Preferences. Each switch's checked-change listener writes its value straight back. Tapping a row
 * calls onClick, which toggles that row's switch. While "always download" is on, the Wi-Fi row is
 * disabled, both on load and on every change.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.Preferences
import im.grouvi.app.ui.extensions.SettingItemView

class SettingsChatMediaLinksActivity : ToolbarActivity(), View.OnClickListener {

    private lateinit var alwaysDownloadSwitch: SettingItemView
    private lateinit var wifiSwitch: SettingItemView
    private lateinit var inappBrowserSwitch: SettingItemView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_chat_media)
        setToolbarTitle(R.string.settings_chat_settings_media_links_title)

        alwaysDownloadSwitch = findViewById(R.id.always_download_switch)
        wifiSwitch = findViewById(R.id.wifi_switch)
        inappBrowserSwitch = findViewById(R.id.inapp_browser_switch)

        inappBrowserSwitch.setOnClickListener(this)
        inappBrowserSwitch.setTitle(App.s(R.string.settings_chat_settings_media_links_open_links_in_grouvi, App.s(R.string.app_name)))
        // The saved value is applied before the listener below is attached, so showing the stored
        // state at load cannot trigger a write back to Preferences.
        inappBrowserSwitch.setSwitchChecked(Preferences.isUseInAppBrowser)
        inappBrowserSwitch.itemSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            Preferences.isUseInAppBrowser = isChecked
        }

        alwaysDownloadSwitch.setOnClickListener(this)
        wifiSwitch.setOnClickListener(this)
        alwaysDownloadSwitch.setSwitchChecked(Preferences.isAutoDownloadImagesAlways)
        wifiSwitch.setSwitchChecked(Preferences.isAutoDownloadImagesOnWifi)

        // For example, with always-download stored as true, the Wi-Fi row starts disabled but
        // keeps its own stored value, which comes back into use once always-download is switched
        // off.
        wifiSwitch.isEnabled = !Preferences.isAutoDownloadImagesAlways
        alwaysDownloadSwitch.itemSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            Preferences.isAutoDownloadImagesAlways = isChecked
            wifiSwitch.isEnabled = !isChecked
        }

        wifiSwitch.itemSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            Preferences.isAutoDownloadImagesOnWifi = isChecked
        }
    }

    /**
     * Row ids map only to their own switch, and an id not listed does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.always_download_switch -> alwaysDownloadSwitch.toggleSwitch()
            R.id.inapp_browser_switch -> inappBrowserSwitch.toggleSwitch()
            R.id.wifi_switch -> wifiSwitch.toggleSwitch()
        }
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsChatMediaLinksActivity::class.java))
        }
    }
}
