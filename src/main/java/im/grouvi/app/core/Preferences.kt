/*
 * Each property reads and writes one key of the private "preferences" file, found anew through
 * prefs on every access; writes use apply, so they return before the value reaches disk. A key
 * never written gives the default named in its getter.
 */
package im.grouvi.app.core

import android.content.Context
import im.grouvi.app.App

/**
 * The user's settings on this device.
 */
object Preferences {
    /**
     * A getter rather than a stored value, so App.context is read only when a setting is used, not
     * when the object is created.
     */
    private val prefs get() = App.context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /**
     * Both notification flags are true until set.
     */
    var isNotificationAlert: Boolean
        get() = prefs.getBoolean("notification_alert", true)
        set(value) = prefs.edit().putBoolean("notification_alert", value).apply()

    var isNotificationVibrate: Boolean
        get() = prefs.getBoolean("notification_vibrate", true)
        set(value) = prefs.edit().putBoolean("notification_vibrate", value).apply()

    /**
     * Null when no sound was chosen; setting null removes the key, so it reads as null again.
     */
    var incomingMessageSound: String?
        get() = prefs.getString("incoming_message_sound", null)
        set(value) = prefs.edit().putString("incoming_message_sound", value).apply()

    var outgoingMessageSound: String?
        get() = prefs.getString("outgoing_message_sound", null)
        set(value) = prefs.edit().putString("outgoing_message_sound", value).apply()

    /**
     * A removed or never written key yields null from getString, which the elvis turns into
     * "#FFFFFF".
     */
    var notificationLedColor: String
        get() = prefs.getString("notification_led_color", null) ?: "#FFFFFF"
        set(value) = prefs.edit().putString("notification_led_color", value).apply()

    var isUseInAppBrowser: Boolean
        get() = prefs.getBoolean("use_in_app_browser", true)
        set(value) = prefs.edit().putBoolean("use_in_app_browser", value).apply()

    var isAutoDownloadImagesAlways: Boolean
        get() = prefs.getBoolean("auto_download_images_always", true)
        set(value) = prefs.edit().putBoolean("auto_download_images_always", value).apply()

    var isAutoDownloadImagesOnWifi: Boolean
        get() = prefs.getBoolean("auto_download_images_on_wifi", false)
        set(value) = prefs.edit().putBoolean("auto_download_images_on_wifi", value).apply()

    /** The colour behind a chat's messages, one of R.array.chatbackgroundvalues. */
    var chatBackground: String
        get() = prefs.getString("chat_background", null) ?: "#FFFFFF"
        set(value) = prefs.edit().putString("chat_background", value).apply()

    /** The id of the user whose invitation brought this install; 0 when there is none. */
    var inviterId: Long
        get() = prefs.getLong("inviter_id", 0)
        set(value) = prefs.edit().putLong("inviter_id", value).apply()

    /**
     * A getter and setter pair as functions rather than a property; the key is false until set.
     */
    fun isShowDebugInfo(): Boolean = prefs.getBoolean("show_debug_info", false)

    fun setIsShowDebugInfo(value: Boolean) = prefs.edit().putBoolean("show_debug_info", value).apply()
}
