/*
 * Checks login rules: the login sheet without an accepted EULA, a wrong phone code, and the push
 * token being sent once. Play services are shadowed as present for the whole class.
 */
package im.grouvi.app

import android.view.View
import android.widget.EditText
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.jobs.DevicePushTokenSyncer
import im.grouvi.app.ui.activities.RichTextActivity
import im.grouvi.app.ui.activities.SendPhoneNumberActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.fragments.BottomLoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class LoginRulesTest {
    /**
     * Runs RxJava io and main-thread work immediately on the calling thread, so effects are
     * visible right after each call.
     */
    @get:Rule
    val rx = ImmediateRx()

    @Test
    fun withoutTheEulaAcceptedTheSheetStartsNoLogin() {
        // A fresh activity, in which the EULA is expected not to be accepted yet.
        val host = Robolectric.setupActivity(RichTextActivity::class.java)
        LoginHelper.showLogin(host)
        idle()
        val sheet = host.supportFragmentManager.findFragmentByTag("open_bottom_login_sheet") as BottomLoginFragment
        sheet.containerView.findViewById<View>(R.id.mobile_login_button).performClick()
        idle()
        // No login screen started, and the sheet stays shown.
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(sheet.isAdded)
    }

    @Test
    fun aWrongCodeIsRefused() {
        val screen = Robolectric.setupActivity(SendPhoneNumberActivity::class.java)
        val number = newPhoneNumber()
        screen.findViewById<EditText>(R.id.phone_code).setText("996")
        screen.findViewById<EditText>(R.id.address).setText(number)
        screen.findViewById<View>(R.id.send_button).performClick()
        // The code the server last sent to this full number.
        val code = TestApp.server.lastCode("+996$number")!!.toInt()
        // One more than the real code, wrapped to four digits, always differs from it: 9999
        // becomes "0000" and 41 becomes "0042".
        screen.findViewById<EditText>(R.id.code).setText("%04d".format((code + 1) % 10000))
        screen.findViewById<View>(R.id.send_button).performClick()
        idle()
        assertEquals("Wrong code", (screen.supportFragmentManager.findFragmentByTag("error_alert") as AlertDialogFragment).message)
        assertFalse(AppSession.isLoggedIn())
        // The screen stays open for a retry.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun thePushTokenIsSentOnce() {
        // The send count before this login, since the server keeps counting across tests.
        val sends = TestApp.server.pushTokenSends
        logInByPhone()
        assertEquals(sends + 1, TestApp.server.pushTokenSends)
        // A second sync reports that nothing was sent, and the count stays one more than before
        // the login.
        assertFalse(DevicePushTokenSyncer.getObservable().toBlocking().single())
        assertEquals(sends + 1, TestApp.server.pushTokenSends)
    }
}
