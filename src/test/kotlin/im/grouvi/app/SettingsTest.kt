/*
 * Robolectric tests start MainActivity, show its Settings tab, and follow the tab's rows into the
 * screens they open. Choices are then checked in Preferences, LocaleHelper or server state, and
 * again on a freshly opened screen. open taps a view, checks that the recorded intent targets the
 * expected activity, and builds that activity from the intent. Several tests change shared state,
 * such as App.context, AppSession.newerVersionAvailable or server.newestVersion, and some set
 * values back at the end.
 */
package im.grouvi.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Privacy
import im.grouvi.app.helpers.LocaleHelper
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.modules.similarApp.SimilarAppsActivity
import im.grouvi.app.ui.activities.*
import im.grouvi.app.ui.extensions.SettingItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Settings tab of the started app and the screens its rows open. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rx = ImmediateRx()
    private val server get() = TestApp.server

    /** Taps the view and brings up the screen that it starts from the activity. */
    private inline fun <reified T : Activity> open(from: Activity, view: View): T {
        view.performClick()
        idle()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun start(): Pair<MainActivity, View> = Robolectric.setupActivity(MainActivity::class.java).let { it to showSettingsTab(it) }

    private fun hint(row: View) = row.findViewById<TextView>(R.id.item_hint).text.toString()
    /**
     * The direct children of the settings_list LinearLayout, in order.
     */
    private fun rows(activity: Activity) = activity.findViewById<LinearLayout>(R.id.settings_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
    private fun title(row: View) = row.findViewById<TextView>(R.id.item_title).text.toString()

    @Test
    fun hubOpensProfileSavesAndCopiesVersion() {
        logInByPhone()
        val (main, tab) = start()
        // Admin items are hidden for a user without an admin role.
        assertEquals(View.GONE, tab.findViewById<View>(R.id.app_admin_items).visibility)
        open<ProfileActivity>(main, tab.findViewById(R.id.view_profile_wrapper))
        open<EditProfileActivity>(main, tab.findViewById(R.id.edit_profile_wrapper))
        // A PERSONAL-privacy group with id 77 is put into ChannelsManager before the saves row is
        // tapped, and that tap opens a ChatActivity.
        ChannelsManager.update(listOf(GroupChannel().apply { id = 77; privacy = Privacy.PERSONAL }))
        open<ChatActivity>(main, tab.findViewById(R.id.setting_my_saves))

        tab.findViewById<View>(R.id.version_text_view).performClick()
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The full version string, including the build number in parentheses, is copied to the
        // clipboard, and a toast confirms it.
        assertEquals("Messenger v3.21.0 (524)", clip.getItemAt(0).text)
        assertEquals(main.getString(R.string.version_copied_to_clipboard), ShadowToast.getTextOfLatestToast())

        // Non-release build: developer items, and the debug switch is kept
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.debug_wrapper).visibility)
        tab.findViewById<View>(R.id.message_debug_switch).performClick()
        // Tapping the debug switch turns on the debug-info preference.
        assertTrue(Preferences.isShowDebugInfo())
        open<DevLogsActivity>(main, tab.findViewById(R.id.settings_dev_logs))
    }

    @Test
    fun releaseBuildHidesDeveloperItems() {
        logInByPhone()
        val app = App.context
        // The wrapper's resources answer "true" for is_release and pass every other string
        // through. App.context is not set back afterwards.
        App.context = object : ContextWrapper(app) { // a release build's is_release
            val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun getString(id: Int) = if (id == R.string.is_release) "true" else super.getString(id)
            }
            override fun getResources() = res
        }
        val tab = start().second
        listOf(R.id.debug_wrapper, R.id.debug_info_text_view).forEach { assertEquals(View.GONE, tab.findViewById<View>(it).visibility) }
        // In a release build, the version text has no build number.
        assertEquals("Messenger v3.21.0", tab.findViewById<TextView>(R.id.version_text_view).text)
    }

    @Test
    fun badgesCountEachSourceOnceAndUpdatePrompts() {
        // Clears the flag first, so the update prompt can come only from the sync below.
        AppSession.newerVersionAvailable = false
        logInByPhone()
        server.users[AppSession.getUser()!!.id]!!.apply {
            // An admin role reveals the admin items, and 2 new devices feed the security badge.
            addProperty("app_role", "admin"); addProperty("new_devices_count", 2)
        }
        // One report is filed through the API, which feeds the app-settings badge.
        im.grouvi.app.backend.ApiClient.service.reportUser(AppSession.getUser()!!.id, "spam").toBlocking().subscribe()
        val (main, tab) = start()
        // 525 is one above the build number 524 shown in the version text, so the sync reports a
        // newer version.
        server.newestVersion = 525
        LoginHelper.syncDataObservable().toBlocking().subscribe()
        idle()
        assertEquals(main.getString(R.string.app_update_alert), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.app_admin_items).visibility)
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.new_version_item).visibility)
        assertEquals("2", tab.findViewById<View>(R.id.setting_security).findViewById<TextView>(R.id.counter_badge).text)
        assertEquals("1", tab.findViewById<View>(R.id.setting_app_settings).findViewById<TextView>(R.id.counter_badge).text)
        val settingsItem = (main.findViewById<ViewGroup>(R.id.bottom_navigation).getChildAt(0) as ViewGroup).getChildAt(3) // the chat tabs have badges too
        // The tab badge shows 3 even though the security badge alone reads 2. Each source adds
        // one, no matter how many items it has.
        assertEquals("3", settingsItem.findViewById<TextView>(R.id.tab_badge).text) // reports, new devices, update
        server.newestVersion = 1
        // Both values are set back so later tests see no pending update.
        AppSession.newerVersionAvailable = false
    }

    @Test
    fun notificationsAndMediaChoicesAreKept() {
        logInByPhone()
        val (main, tab) = start()
        var alerts = open<SettingsAlertsSoundsActivity>(main, tab.findViewById(R.id.setting_notifications))
        alerts.findViewById<View>(R.id.alert_switch).performClick()
        assertFalse(Preferences.isNotificationAlert)

        val incoming = alerts.findViewById<SettingItemView>(R.id.incoming_ringtone)
        val sound = "content://settings/system/notification_sound"
        // The first pass stores a picked ringtone URI. The second returns no URI, which stores
        // null and makes the subtitle read silent.
        for (picked in listOf(Uri.parse(sound), null)) {
            incoming.performClick()
            val picker = shadowOf(alerts).nextStartedActivity
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
            // receiveResult hands the picker's result to the alerts screen as if the picker had
            // finished.
            shadowOf(alerts).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
            assertEquals(picked?.toString(), Preferences.incomingMessageSound)
        }
        assertEquals(alerts.getString(R.string.settings_chat_settings_alert_and_sounds_silent), incoming.getSubtitle())

        alerts.findViewById<View>(R.id.led_color).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 2, 2)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Choosing list item 2 and confirming stores "#00FF00", which a reopened screen shows as
        // "Green".
        assertEquals("#00FF00", Preferences.notificationLedColor)

        // A new instance of the screen has to read the stored choices back.
        alerts = open(main, tab.findViewById(R.id.setting_notifications))
        assertFalse(alerts.findViewById<SettingItemView>(R.id.alert_switch).itemSwitch.isChecked)
        assertEquals("Green", alerts.findViewById<SettingItemView>(R.id.led_color).getSubtitle())

        var media = open<SettingsChatMediaLinksActivity>(main, tab.findViewById(R.id.setting_chat_media_links))
        media.findViewById<View>(R.id.always_download_switch).performClick()
        media.findViewById<View>(R.id.inapp_browser_switch).performClick()
        media = open(main, tab.findViewById(R.id.setting_chat_media_links))
        assertFalse(media.findViewById<SettingItemView>(R.id.always_download_switch).itemSwitch.isChecked)
        assertFalse(media.findViewById<SettingItemView>(R.id.inapp_browser_switch).itemSwitch.isChecked)
        // Once always-download is off, the Wi-Fi switch is enabled.
        assertTrue(media.findViewById<View>(R.id.wifi_switch).isEnabled)
    }

    @Test
    @Config(qualifiers = "fr")
    fun languageIsChosenAndApplied() {
        val (main, tab) = start()
        assertEquals("Français", hint(tab.findViewById(R.id.setting_language)))
        val languages = open<SwitchLanguageActivity>(main, tab.findViewById(R.id.setting_language))
        assertEquals(listOf("English", "Français"), rows(languages).map(::title))
        rows(languages)[0].performClick()
        // Choosing English stores "en" through LocaleHelper.
        assertEquals("en", LocaleHelper.getLanguage(main))
        val restarted = shadowOf(languages).nextStartedActivity
        // The restart intent clears the task, so the app comes back with the new language.
        assertTrue(restarted.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val again = showSettingsTab(Robolectric.buildActivity(MainActivity::class.java, restarted).setup().get())
        assertEquals("English", hint(again.findViewById(R.id.setting_language)))
        // The app context's configuration now uses English too.
        assertEquals("en", App.context.resources.configuration.locale.language)
    }

    @Test
    fun backgroundSecurityPaymentsAndSimilarApps() {
        val number = newPhoneNumber()
        logInByPhone(number)
        // Changing device_id before the second login with the same number makes the server see a
        // second device.
        App.context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("device_id", "second-device").commit()
        logInByPhone(number) // the same user on another device
        val me = server.users[AppSession.getUser()!!.id]!!
        val (main, tab) = start()
        // That second device counts once on the security badge.
        assertEquals("1", tab.findViewById<View>(R.id.setting_security).findViewById<TextView>(R.id.counter_badge).text)

        var background = open<SetChatBackgroundActivity>(main, tab.findViewById(R.id.setting_chat_background))
        // Picks the third background, and the reopened screen marks only that row with the check.
        rows(background)[2].performClick()
        background = open(main, tab.findViewById(R.id.setting_chat_background))
        assertEquals(listOf("", "", "✓", "", ""), rows(background).map(::hint))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, android.content.Intent().putExtra("channel", "{\"id\": 77}")).setup().get()
        val behind = chat.findViewById<ViewGroup>(R.id.content_wrapper).getChildAt(0)
        // A chat opened afterwards paints its first content child with the chosen background's
        // colour.
        assertEquals(0xFFE2F2DF.toInt(), (behind.background as ColorDrawable).color)

        val privacy = open<SettingsPrivacyActivity>(main, tab.findViewById(R.id.setting_privacy))
        // The first privacy row shows the session user's formatted phone number.
        assertEquals(AppSession.getUser()!!.formattedPhoneNumber, hint(rows(privacy)[0]))
        open<RichTextActivity>(privacy, rows(privacy)[1])
        val security = open<SettingsSecurityActivity>(main, tab.findViewById(R.id.setting_security))
        assertEquals(2, rows(security).size)
        assertEquals(0, me["new_devices_count"].asInt)
        // Opening the security screen sets the server's new-device count to 0 and hides the badge.
        assertEquals(View.GONE, tab.findViewById<View>(R.id.setting_security).findViewById<View>(R.id.counter_badge).visibility)

        // A merchant account added on the server shows up in the payment list and in the session
        // user after the screen opens.
        me.add("merchant_accounts", JsonArray().apply { add(JsonObject().apply { addProperty("payment_service", "card") }) })
        val payments = open<SettingsPaymentAccountsActivity>(main, tab.findViewById(R.id.setting_payment_accounts))
        assertEquals("card", title(rows(payments)[0]))
        assertEquals(payments.getString(R.string.settings_payment_service_unavailable), hint(rows(payments)[0]))
        assertEquals("card", AppSession.getUser()!!.merchantAccounts[0].paymentService)

        listOf(1L to "This app", 9L to "Chess club").forEach { (id, name) ->
            server.apps[id] = JsonObject().apply { addProperty("id", id); addProperty("name", name); addProperty("url", "https://apps.example/$id") }
        }
        val apps = open<SimilarAppsActivity>(main, tab.findViewById(R.id.settings_similar_apps)) // shown in community builds
        // Of the two apps on the server, only the one with id 9 is listed. The one with id 1 is
        // left out.
        assertEquals(listOf("Chess club"), rows(apps).map(::title))
        rows(apps)[0].performClick()
        // Tapping an app starts an intent whose data is that app's url.
        assertEquals(Uri.parse("https://apps.example/9"), shadowOf(apps).nextStartedActivity.data)
    }

    @Test
    fun poweredByOpensDirectChatWithContactUser() {
        logInByPhone()
        val (main, tab) = start()
        val poweredBy = open<SettingsPoweredByActivity>(main, tab.findViewById(R.id.powered_by_view))
        open<ChatActivity>(poweredBy, poweredBy.findViewById(R.id.contact_us_button))
        val me = AppSession.getUser()!!.id
        // Contact us leads to a direct channel whose user_ids are exactly the session user and
        // user 1.
        assertTrue(server.channels.values.any { it["type"]?.asString == "direct" && it["user_ids"].asJsonArray.map { u -> u.asLong }.toSet() == setOf(me, 1L) })
        // User 1 on the server has the full name "Support".
        assertEquals("Support", server.users[1L]!!["full_name"].asString)
    }
}
