package im.grouvi.app.helpers

import android.content.Context
import android.net.ConnectivityManager

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.Preferences

object Helper {
    /** The payment services this build of the app works with (R.array.payment_services). */
    fun getAvailablePaymentServicesNames(): List<String> = App.context.resources.getStringArray(R.array.payment_services).toList()

    /** Whether pictures download by themselves: always, or on Wi-Fi when connected by Wi-Fi (Settings, media and links). */
    fun isAutoDownloadAllowed() = Preferences.isAutoDownloadImagesAlways || Preferences.isAutoDownloadImagesOnWifi &&
        (App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
}
