package im.grouvi.app

import android.content.Context
import android.os.Looper
import android.view.View
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.fragments.SettingsFragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.helpers.LoginHelper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import rx.Scheduler
import rx.android.plugins.RxAndroidPlugins
import rx.android.plugins.RxAndroidSchedulersHook
import rx.android.schedulers.AndroidSchedulers
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers

/** The host's part: Google Play services present (Robolectric has none). */
@Implements(GoogleApiAvailability::class, isInAndroidSdk = false)
class PlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

/** Runs RxJava's io and main-thread work at once on the calling thread during a test, so the test sees its effects right away. */
class ImmediateRx : ExternalResource() {
    override fun before() {
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        RxAndroidPlugins.getInstance().reset()
        RxAndroidPlugins.getInstance().registerSchedulersHook(object : RxAndroidSchedulersHook() {
            override fun getMainThreadScheduler(): Scheduler = Schedulers.immediate()
        })
        AndroidSchedulers.reset()
    }

    override fun after() {
        RxJavaHooks.reset()
        RxAndroidPlugins.getInstance().reset()
        AndroidSchedulers.reset()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the main thread run until the condition holds (background work answers meanwhile); fails after 15 seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        idle()
    }
}

/** Switches the main screen to its Settings tab, as a user taps it, and returns the tab's view. */
fun showSettingsTab(main: MainActivity): View {
    val bar = main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation)
    bar.selectedItemId = bar.menu.size() - 1
    idle()
    return main.supportFragmentManager.fragments.first { it is SettingsFragment }.view!!
}

/** A new phone number each time, as the server keeps its users for the whole run. */
fun newPhoneNumber() = "5" + (10000000..99999999).random()

/** Logs a new user in by phone, as SendPhoneNumberActivity does, without the screens. */
fun logInByPhone(number: String = newPhoneNumber()) {
    ApiClient.service.sendPhoneCode("996", number).toBlocking().subscribe()
    val auth = hashMapOf("phone_code" to "996", "phone_number" to number, "code" to TestApp.server.lastCode("+996$number")!!)
    LoginHelper.getLoginObservable(Constants.PHONE_NUMBER, auth, hashMapOf("first_name" to "Test")).toBlocking().subscribe()
}
