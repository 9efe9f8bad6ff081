/*
 * Robolectric tests open a user's profile from a group chat and check its title, its list of
 * joined groups, and the report dialog. Users, channels, memberships and reports all live on
 * TestApp.server. openAnnsProfile logs in twice so that the profile's owner and the viewer differ,
 * seeds 25 groups for the owner, and follows the intent that ProfileActivity.start records on the
 * chat. openReportDialog reaches the report dialog through the toolbar menu and takes the
 * AlertDialog out of the "report_reason" DialogFragment.
 */
package im.grouvi.app

import android.content.DialogInterface
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.google.gson.JsonObject
import im.grouvi.app.ui.activities.ChatActivity
import im.grouvi.app.ui.activities.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A user's profile as the server stand-in has it, and reporting the user. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val server get() = TestApp.server


    /** Ann is in 25 groups; another user, logged in, opens her profile from a chat, and it loads them all. */
    private fun openAnnsProfile(): Pair<Long, ProfileActivity> {
        logInByPhone()
        // Keeps the first session user's id before the second login replaces the session user.
        val ann = AppSession.getUser()!!.id
        server.users[ann]!!.addProperty("full_name", "Ann Adams")
        logInByPhone()
        // New ids continue after the highest existing channel id, or start at 1 when there are
        // none. With ids up to 40, for example, the groups get 41 to 65.
        val first = (server.channels.keys.maxOrNull() ?: 0) + 1
        for (id in first until first + 25) {
            server.channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("name", "Group ${id - first + 1}") }
            // Each membership is a (user id, channel id) pair.
            server.memberships += ann to id
        }
        // The chat is opened on the first new group, passed as JSON in the "channel" extra.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, android.content.Intent().putExtra("channel", server.channels[first].toString())).setup().get()
        ProfileActivity.start(chat, userId = ann)
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // The groups load in the background. A count of 27 means all 25 groups plus two more rows,
        // and "Group 1" sits at position 1.
        waitFor { activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 27 }
        return ann to activity
    }

    private fun openReportDialog(activity: ProfileActivity): AlertDialog {
        // The report item is shown on this other user's profile.
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_action_report_user).isVisible)
        shadowOf(activity).clickMenuItem(R.id.menu_action_report_user)
        // Idling runs the fragment transaction, so the DialogFragment and its dialog exist before
        // they are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        return (activity.supportFragmentManager.findFragmentByTag("report_reason") as DialogFragment).dialog as AlertDialog
    }

    @Test
    fun showsUserAndJoinedGroupsAndReportsWithReason() {
        val (ann, activity) = openAnnsProfile()
        assertEquals("Ann Adams", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val row = activity.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Group 1", row.findViewById<TextView>(R.id.title).text.toString())

        val dialog = openReportDialog(activity)
        // The reason at index 0 is the one sent as "spam".
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The report is sent asynchronously, so the test waits until the server holds one for the
        // profile's user.
        waitFor { server.reports.any { it["user_id"].asLong == ann } }
        assertEquals("spam", server.reports.last()["reason"].asString)
    }

    @Test
    fun reportNeedsReason() {
        val dialog = openReportDialog(openAnnsProfile().second)
        val report = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Report stays disabled while no reason is chosen. Choosing any reason enables it,
        // including the one at index 1.
        assertFalse(report.isEnabled)
        dialog.listView.performItemClick(null, 1, 1)
        assertTrue(report.isEnabled)
    }
}
