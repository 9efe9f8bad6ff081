package im.grouvi.app.helpers

import android.content.Context
import android.net.ConnectivityManager

import im.grouvi.app.App
import im.grouvi.app.core.Preferences

object Helper {
    /** Whether pictures download by themselves: always, or on Wi-Fi when connected by Wi-Fi (Settings, media and links). */
    fun isAutoDownloadAllowed() = Preferences.isAutoDownloadImagesAlways || Preferences.isAutoDownloadImagesOnWifi &&
        (App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
}
