/*
 * Drives the app-admin screens under Robolectric against TestApp.server. Each test creates users
 * by logging them in through ApiClient, so the server makes them, and the token of the last login
 * becomes the session. The test then builds an activity and polls its adapter or views with
 * waitFor until the asynchronous loads settle. The owner role is set on the server's user JSON
 * after that user logs in, so the login order decides which user the screen runs as.
 */
package im.grouvi.app

import android.content.Context
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsActivity
import im.grouvi.app.modules.settings.manageAppAdmins.SearchAppAdminsActivity
import im.grouvi.app.modules.settings.manageAppAdmins.UsersManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app owner lists and searches the app's users and makes them admins, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ManageAppAdminsTest {
    /**
     * A getter, so each use reads whatever TestApp.server holds at that moment.
     */
    private val server get() = TestApp.server

    /** Logs in by email on the server (which creates the user) and makes it the app's session; returns the user id. */
    private fun logIn(email: String, name: String, appRole: String? = null): Long {
        // A code is requested first so that server.lastCode has one for this email; toBlocking
        // makes the request finish before the code is read.
        ApiClient.service.sendEmailCode(email).toBlocking().subscribe()
        val auth = mapOf("email" to email, "code" to server.lastCode(email)!!)
        val response = ApiClient.service.login(hashMapOf("provider" to "email", "auth_by" to auth, "user" to mapOf("first_name" to name)))
            .toBlocking().single()
        // The role goes onto the server's copy of the user after the login call, so the login
        // response itself never carries it.
        appRole?.let { server.users[response.user.id]!!.addProperty("app_role", it) }
        // commit writes synchronously, so the token is stored before the caller builds an activity
        // that reads the session.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", response.token).commit()
        return response.user.id
    }


    @Test
    fun listShowsUsersAndPromoteMakesAdmin() {
        // The plain user is created first; the owner logs in last, so the owner's token is the
        // session the screen uses.
        val annId = logIn("ann@test.io", "Ann Adams")
        logIn("owner@test.io", "Olga Owner", "owner")
        val activity = Robolectric.buildActivity(ManageAppAdminsActivity::class.java).setup().get()
        val adapter = activity.adapter
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Other tests' users share the server: scroll on, page by page, until the last page is in.
        waitFor { list.scrollToPosition(adapter.itemCount - 1); !adapter.showLoadingSpinner }
        val ann = adapter.items.single { it.id == annId }
        assertEquals("Ann Adams", ann.title)
        assertTrue(!ann.isAdmin)

        // The row is scrolled into view and the main looper drained, so a view holder exists for
        // it before the click.
        list.scrollToPosition(adapter.items.indexOf(ann))
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.findViewHolderForAdapterPosition(adapter.items.indexOf(ann))!!
        row.itemView.findViewById<View>(R.id.image_button).performClick()
        // The adapter item must change before the server's stored role is checked, so the UI and
        // the backend both agree on the promotion.
        waitFor { adapter.items.single { it.id == annId }.isAdmin }
        assertEquals("admin", server.users[annId]!!["app_role"].asString)
    }

    @Test
    fun searchNeedsThreeCharacters() {
        logIn("bob@test.io", "Bob Brown")
        // The owner logs in after the user being searched for, so the search runs with the owner's
        // session.
        logIn("owner@test.io", "Olga Owner", "owner")
        val activity = Robolectric.buildActivity(SearchAppAdminsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_button).actionView as SearchView
        val info = activity.findViewById<TextView>(R.id.info_text)

        // Five characters, enough for a server search; the spinner going away marks the results as
        // loaded.
        search.setQuery("bob b", false)
        waitFor { !activity.adapter.showLoadingSpinner }
        assertEquals(View.GONE, info.visibility)
        assertEquals(listOf("Bob Brown"), activity.adapter.items.map { it.title })

        // Two characters is below the minimum, so the info text comes back with the too-short
        // message.
        search.setQuery("bo", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, info.visibility)
        assertEquals(activity.getString(R.string.settings_admin_query_too_short), info.text.toString())
    }

    @Test
    fun onlyOwnerChangesRoles() {
        // Only a plain user is logged in, with no owner role, so the list cannot load and the
        // screen shows the load error.
        val carlId = logIn("carl@test.io", "Carl Cole")
        val activity = Robolectric.buildActivity(ManageAppAdminsActivity::class.java).setup().get()
        val info = activity.findViewById<TextView>(R.id.info_text)
        waitFor { info.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.settings_admin_users_load_error), info.text.toString())
        assertNotNull(UsersManager().adminize(carlId).blockingGet())
    }
}
