/*
 * Supplies the device's identifiers and the description the server receives at login.
 */
package im.grouvi.app.helpers

import android.os.Build
import android.provider.Settings
import im.grouvi.app.App
import im.grouvi.app.AppSession

object DeviceHelper {
    /**
     * When the system has no ANDROID_ID, this falls back to the session's device id.
     */
    val androidUid: String
        get() = Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID) ?: AppSession.getDeviceId()

    /** What the server is told about this device at login. */
    fun getDeviceInfo(): Any = hashMapOf(
        "uid" to AppSession.getDeviceId(),
        "platform" to "android",
        "model" to Build.MODEL,
        "os_version" to Build.VERSION.RELEASE
    )
}
