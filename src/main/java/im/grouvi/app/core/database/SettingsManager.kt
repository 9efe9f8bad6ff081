package im.grouvi.app.core.database

import android.content.Context
import im.grouvi.app.App
import rx.Observable

/**
 * The app's own state on this device (not the user's choices, which Preferences keeps).
 */
object SettingsManager {
    private val prefs get() = App.context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Whether this device's push token reached the server for the session user. */
    fun isDevicePushTokenSent(): Observable<Boolean> = Observable.fromCallable { prefs.getBoolean("device_push_token_sent", false) }

    fun setDevicePushTokenSent(sent: Boolean) = prefs.edit().putBoolean("device_push_token_sent", sent).apply()
}
