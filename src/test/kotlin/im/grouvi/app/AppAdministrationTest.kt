package im.grouvi.app

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.modules.settings.manageUsers.ManageUsersAdapter
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.extensions.SettingItemView
import im.grouvi.app.ui.fragments.BottomDynamicContextMenuFragment
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 19 and 21-25: the app administration screens, from the Settings tab's hub, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppAdministrationTest {
    @get:Rule
    val rx = ImmediateRx()
    private val server get() = TestApp.server

    @Before fun rx2() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After fun rx2Reset() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /** Logs a new user in by phone with this name (and app role), synced; returns the server's user. */
    private fun logIn(name: String, role: String? = null) = newPhoneNumber().let { n ->
        logInByPhone(n)
        server.user("+996$n")!!.apply {
            addProperty("full_name", name)
            role?.let { addProperty("app_role", it) }
            LoginHelper.syncDataObservable().toBlocking().subscribe()
        }
    }

    /** Opens the hub from the Settings tab, as an app admin taps it, then the hub's row. */
    private fun openFromHub(row: Int): AppCompatActivity {
        logIn("Ada Admin", "admin")
        val main = Robolectric.setupActivity(MainActivity::class.java)
        val hub = tap(main, showSettingsTab(main).findViewById(R.id.setting_app_settings))
        return tap(hub, hub.findViewById(row)) as AppCompatActivity
    }

    /** Taps the view and returns the screen that it started. */
    private fun tap(from: Activity, view: View): Activity {
        view.performClick()
        return next(from)
    }

    private fun next(from: Activity): Activity {
        idle()
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun Activity.list() = findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 5000) }

    private fun Activity.row(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView

    /** Chooses the action with this title in the bottom sheet that is open. */
    private fun AppCompatActivity.choose(title: Int) {
        idle()
        val sheet = supportFragmentManager.fragments.filterIsInstance<BottomDynamicContextMenuFragment>().last().containerView
        (0 until sheet.childCount).map { sheet.getChildAt(it) as TextView }.first { it.text == getString(title) }.performClick()
        idle()
    }

    @Test
    fun manageUsersSearchesBlocksAndVerifies() {
        val name = "Bob " + newPhoneNumber()
        val bob = logIn(name)["id"].asLong
        val users = openFromHub(R.id.setting_manage_users)
        assertTrue((users.list().adapter as ManageUsersAdapter).items.isNotEmpty())
        shadowOf(users).clickMenuItem(R.id.search_button)
        val screen = next(users) as AppCompatActivity
        val search = screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_button).actionView as SearchView
        search.setQuery("Bo", false)
        idle()
        assertEquals(screen.getString(R.string.settings_admin_query_too_short), screen.findViewById<TextView>(R.id.info_text).text.toString())
        search.setQuery(name, false)
        idle()
        assertEquals(listOf(bob), (screen.list().adapter as ManageUsersAdapter).items.map { it.id })
        val position = 0
        screen.row(position).performClick()
        screen.choose(R.string.settings_admin_users_manage_users_bottom_sheet_block)
        screen.row(position).performClick()
        screen.choose(R.string.settings_admin_users_manage_users_bottom_sheet_verify)

        assertEquals("blocked", server.users[bob]!!["status"].asString)
        assertTrue(server.users[bob]!!["verified"].asBoolean)
        assertEquals(View.VISIBLE, screen.row(position).findViewById<View>(R.id.blocked_image).visibility)
        assertEquals(View.VISIBLE, screen.row(position).findViewById<View>(R.id.verified_image).visibility)
    }
}
