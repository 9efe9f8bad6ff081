package im.grouvi.app

import android.content.Context
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.LoginResponse
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.database.SettingsManager
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.User
import rx.subjects.PublishSubject
import java.util.UUID

/**
 * The logged-in session (token and user), kept across restarts, and the device's own id.
 */
object AppSession {
    private val prefs get() = App.context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private var sessionUser: User? = null
    /** The session user (the same as getUser()). */
    val user: User? @JvmName("user") get() = getUser()
    /** Set while another app (the camera) is in front for us, so the connection is kept meanwhile. */
    var keepConnection = false

    /** Emits the session user on every change; null after logout. */
    val userPublishSubject: PublishSubject<User?> = PublishSubject.create()
    /** An unregistered user that an app admin made, changed or deleted. */
    val unregisteredUserUpdated: PublishSubject<User?> = PublishSubject.create()

    var newerVersionAvailable = false

    /** Whether the session user is in the channel, among the channels of the last sync. */
    fun isUserJoinedTo(channelId: Long) = ChannelsManager.contains(channelId)

    fun getToken(): String? = prefs.getString("token", null)

    fun isLoggedIn(): Boolean = getToken() != null

    fun getUser(): User? {
        if (sessionUser == null) sessionUser = prefs.getString("user", null)?.let { GsonFactory.gson.fromJson(it, User::class.java) }
        return sessionUser
    }

    fun updateUser(user: User?) {
        sessionUser = user
        prefs.edit().putString("user", user?.toJsonString()).apply()
        userPublishSubject.onNext(user)
    }

    /** Keeps the session that a login gave: its token, the device id the server knows, and the user. */
    fun login(response: LoginResponse) {
        prefs.edit().putString("token", response.token).apply()
        response.deviceId.takeIf { it.isNotEmpty() }?.let { prefs.edit().putString("device_id", it).apply() }
        updateUser(response.user)
    }

    /** Ends the session on the server, then here (also when the server can't be reached): socket, push token flag, user. */
    fun logoutWithResponse() {
        subscribeInBackground(ApiClient.service.logout().doAfterTerminate {
            prefs.edit().remove("token").apply()
            SocketManager.disconnect()
            SettingsManager.setDevicePushTokenSent(false)
            updateUser(null)
        })
    }

    /** Whether this build is configured with a Facebook app id (manifest meta-data com.facebook.sdk.ApplicationId). */
    fun isFacebookIdProvided(): Boolean = App.s(R.string.facebook_app_id).isNotEmpty()

    fun isCurrentUserAppOwner(): Boolean = getUser()?.appRole?.isOwner == true

    fun isCurrentUserAppAdmin(): Boolean = getUser()?.appRole?.isAdmin == true

    fun getDeviceId(): String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
}
