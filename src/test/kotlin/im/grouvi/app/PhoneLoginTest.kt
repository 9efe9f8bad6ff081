/*
 * Runs a full phone-number sign-up from the settings tab's login sheet under Robolectric, with the
 * ImmediateRx rule and the PlayServicesPresent shadow. The test follows the sheet's intent into
 * SendPhoneNumberActivity, whose single send button is pressed for each step: the number, then the
 * code read back from TestApp.server, then the name for a new number. It then polls SocketManager
 * for up to about five seconds before checking the settings tab and the session user.
 */
package im.grouvi.app

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.activities.SendPhoneNumberActivity
import im.grouvi.app.ui.fragments.BottomLoginFragment
import org.junit.Assert.assertEquals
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
class PhoneLoginTest {
    @get:Rule
    val rx = ImmediateRx()

    @Test
    fun newUserLogsInByPhoneFromTheLoginSheet() {
        val host = Robolectric.setupActivity(MainActivity::class.java)
        val settings = showSettingsTab(host)
        settings.findViewById<View>(R.id.login_wrapper).performClick()
        idle()
        val sheet = host.supportFragmentManager.findFragmentByTag("open_bottom_login_sheet") as BottomLoginFragment
        // The EULA box is ticked before the mobile login button is pressed.
        sheet.containerView.findViewById<CheckBox>(R.id.login_eula_checkbox).performClick()
        sheet.containerView.findViewById<View>(R.id.mobile_login_button).performClick()

        val screen = Robolectric.buildActivity(SendPhoneNumberActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val number = newPhoneNumber()
        screen.findViewById<EditText>(R.id.phone_code).setText("+996")
        screen.findViewById<EditText>(R.id.address).setText(number)
        val button = screen.findViewById<View>(R.id.send_button)
        button.performClick()
        // The server keys the code by the full number with its country code.
        screen.findViewById<EditText>(R.id.code).setText(TestApp.server.lastCode("+996$number"))
        button.performClick()
        // The server has no user with this number yet, so the screen asks for a name.
        screen.findViewById<EditText>(R.id.first_name).setText("Ann")
        screen.findViewById<EditText>(R.id.last_name).setText("Lee")
        button.performClick()

        assertTrue(screen.isFinishing)
        assertTrue(AppSession.isLoggedIn())
        // Polls up to 50 times at 100 ms each, about five seconds in all, for the socket to
        // connect.
        for (i in 1..50) if (!SocketManager.isConnected) Thread.sleep(100)
        assertTrue(SocketManager.isConnected)
        idle()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.logged_in_wrapper).visibility)
        assertEquals("Ann Lee", settings.findViewById<TextView>(R.id.username).text.toString())
        // The session user's id must equal the id the server gave the new number.
        assertEquals(TestApp.server.user("+996$number")!!["id"].asLong, AppSession.getUser()!!.id)
    }
}
