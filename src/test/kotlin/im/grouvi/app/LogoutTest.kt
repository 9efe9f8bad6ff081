/*
 * Logs in, then logs out from the Settings tab's toolbar menu by confirming the dialog. It checks
 * that the session, the stored user, the published user and the push token flag are all reset. It
 * also checks that the server now rejects the old token.
 */
package im.grouvi.app

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import im.grouvi.app.core.database.SettingsManager
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.entity.User
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @get:Rule
    val rx = ImmediateRx()

    @Test
    fun logoutEndsTheSessionHereAndOnTheServer() {
        logInByPhone()
        val token = AppSession.getToken()!!
        // A precondition: the login sent the push token, so resetting the flag below is a real
        // change.
        assertTrue(SettingsManager.isDevicePushTokenSent().toBlocking().single())
        // The chat tabs sync (and publish the user) as the main screen opens; only what logout publishes counts.
        val settings = showSettingsTab(Robolectric.setupActivity(MainActivity::class.java))
        val published = ArrayList<User?>()
        // The subscription starts only after the main screen has opened, so it records only what
        // logout publishes.
        val subscription = AppSession.userPublishSubject.subscribe { published += it }
        settings.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.logout, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        subscription.unsubscribe()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.logged_out_wrapper).visibility)

        assertFalse(AppSession.isLoggedIn())
        assertNull(AppSession.getUser())
        // Logout publishes exactly one value, a null user.
        assertEquals(listOf<User?>(null), published)
        assertFalse(SettingsManager.isDevicePushTokenSent().toBlocking().single())
        // A raw request with the old bearer token, bypassing the app's client.
        val request = Request.Builder().url(TestApp.server.url + "sync_data").header("Authorization", "Bearer $token").build()
        // The server answers 401, so the token was revoked there too.
        assertEquals(401, OkHttpClient().newCall(request).execute().code())
    }
}
