/*
 * Shows the settings tab. When the view is created, each row is wired either to a direct activity
 * launch or to a SettingsViewModel click handler, and the view model answers through live events
 * observed in onCreate that open screens, show the soft-update dialog or refresh the user section.
 * The visible state is recomputed from AppSession by the set* helpers each time the view is built
 * and each time the user-updated event fires: the logged-in and logged-out sections, the admin
 * rows, the badge counters, the update row and the logout menu item. A GoogleApiClient is built
 * for each view and released in onDestroyView, and logging out signs out of Facebook and Google
 * before ending the session.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LocaleHelper
import im.grouvi.app.modules.similarApp.SimilarAppsModule
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.DevLogsActivity
import im.grouvi.app.ui.activities.EditProfileActivity
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.SelectContactsActivity
import im.grouvi.app.ui.activities.SetChatBackgroundActivity
import im.grouvi.app.ui.activities.SettingsAlertsSoundsActivity
import im.grouvi.app.ui.activities.SettingsAppSettingsActivity
import im.grouvi.app.ui.activities.SettingsChatMediaLinksActivity
import im.grouvi.app.ui.activities.SettingsPaymentAccountsActivity
import im.grouvi.app.ui.activities.SettingsPoweredByActivity
import im.grouvi.app.ui.activities.SettingsPrivacyActivity
import im.grouvi.app.ui.activities.SettingsSecurityActivity
import im.grouvi.app.ui.activities.SwitchLanguageActivity
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.ui.extensions.SettingItemView
import im.grouvi.app.ui.extensions.SettingItemWithIconView
import im.grouvi.app.ui.extensions.UserAvatarView
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.SettingsViewModel

import java.util.Locale

/**
 * Implements OnConnectionFailedListener so the fragment can be handed to enableAutoManage;
 * connection failures are only logged.
 */
class SettingsFragment : BaseTabFragment(), GoogleApiClient.OnConnectionFailedListener {

    /**
     * Assigned in onPreCreate. Being lateinit, any read before that assignment, such as
     * getBaseViewModel or the observers registered in onCreate, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SettingsViewModel

    /**
     * Built in onViewCreated and read later by the version row's click handler, so the clipboard
     * gets the text from the most recent view build.
     */
    private var version = ""
    /**
     * Stays null if no activity was attached when the view was built; it is replaced on every
     * onViewCreated and released in onDestroyView.
     */
    private var googleApiClient: GoogleApiClient? = null

    override fun getBaseViewModel(): BaseViewModel? {
        return viewModel
    }

    override fun builder(): FragmentToolbar {
        // The settings menu carries the logout item, and its listener only opens the confirmation
        // dialog rather than logging out at once.
        return FragmentToolbar.Builder()
            .withId(phill.app.R.id.toolbar)
            .withTitleId(R.id.toolbar_title)
            .withTitle(R.string.settings_header_settings)
            .withMenu(R.menu.settings)
            .withMenuItems(mutableListOf(R.id.logout), mutableListOf(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    showLogOutWarning()
                    // Returning false leaves the click unconsumed; the dialog has already been
                    // shown either way.
                    return false
                }
            }))
            .build()
    }

    /**
     * Uses view!!, so it must only run while the fragment has a view, as it does at the end of
     * onViewCreated and in the user-updated observer.
     */
    private fun updateOptionsMenuItemsVisibility() {
        val toolbar = view!!.findViewById<Toolbar>(R.id.toolbar)
        val item = toolbar.menu.findItem(R.id.logout)
        item.isVisible = AppSession.isLoggedIn()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each view has its own client, as onDestroyView stops the last one.
        buildGoogleApiClient()

        // The hint shows the current language in its own script, as computed by
        // getCurrentLanguageDisplayName.
        view.findViewById<SettingItemWithIconView>(R.id.setting_language)
            .setHint(getCurrentLanguageDisplayName())
        // The title is a format string filled with the app name.
        view.findViewById<SettingItemWithIconView>(R.id.setting_app_settings)
            .setTitle(App.s(R.string.settings_cell_admin_settings, App.s(R.string.app_name)))
        // Login is routed through the view model, while the profile rows below open their screens
        // directly.
        view.findViewById<LinearLayout>(R.id.login_wrapper)
            .setOnClickListener { this.viewModel.onLoginButtonClick() }
        view.findViewById<UserAvatarView>(R.id.avatar_image_view)
            .setOnClickListener { openPublicProfile() }
        view.findViewById<LinearLayout>(R.id.view_profile_wrapper)
            .setOnClickListener { openPublicProfile() }
        view.findViewById<LinearLayout>(R.id.edit_profile_wrapper)
            .setOnClickListener { openEditProfile() }
        view.findViewById<SettingItemWithIconView>(R.id.setting_my_saves)
            .setOnClickListener { viewModel.onMySavesClick() }
        view.findViewById<SettingItemWithIconView>(R.id.setting_payment_accounts)
            .setOnClickListener { viewModel.onWalletItemClick() }
        view.findViewById<SettingItemWithIconView>(R.id.setting_update_available)
            .setOnClickListener { openUpdateLink() }

        // Each activity?.let guard skips the launch when the fragment is no longer attached.
        view.findViewById<SettingItemWithIconView>(R.id.setting_language).setOnClickListener {
            activity?.let { SwitchLanguageActivity.start(it) }
        }

        view.findViewById<SettingItemWithIconView>(R.id.setting_chat_background).setOnClickListener {
            startActivity(Intent(activity, SetChatBackgroundActivity::class.java))
        }
        view.findViewById<SettingItemWithIconView>(R.id.setting_chat_media_links).setOnClickListener {
            activity?.let { SettingsChatMediaLinksActivity.start(it) }
        }
        view.findViewById<SettingItemWithIconView>(R.id.setting_notifications).setOnClickListener { viewModel.onNotificationsItemClick() }
        view.findViewById<SettingItemWithIconView>(R.id.setting_privacy).setOnClickListener { viewModel.onPrivacyItemClick() }
        view.findViewById<SettingItemWithIconView>(R.id.setting_security).setOnClickListener { viewModel.onSecurityItemClick() }
        view.findViewById<SettingItemWithIconView>(R.id.setting_app_settings).setOnClickListener {
            activity?.let { SettingsAppSettingsActivity.start(it) }
        }
        view.findViewById<SettingItemWithIconView>(R.id.settings_invite_friends_link).setOnClickListener {
            activity?.let { SelectContactsActivity.start(it, AppSession.isLoggedIn()) }
        }
        view.findViewById<SettingItemWithIconView>(R.id.settings_similar_apps).setOnClickListener {
            activity?.let { SimilarAppsModule.start(it) }
        }

        view.findViewById<View>(R.id.powered_by_view).setOnClickListener {
            activity?.let { SettingsPoweredByActivity.start(it) }
        }

        // The label starts as the app name plus a fixed suffix; the extra part below is appended
        // only when the is_release string equals "false" exactly.
        version = App.s(R.string.app_name) + " v3.21.0"
        // Non-release builds show the build number and the developer tools
        if (App.s(R.string.is_release) == "false") {
            version += " (524)"

            view.findViewById<LinearLayout>(R.id.debug_wrapper).visibility = View.VISIBLE
            view.findViewById<SettingItemWithIconView>(R.id.settings_dev_logs).setOnClickListener {
                activity?.let { DevLogsActivity.start(it) }
            }

            // The switch starts from the stored preference. Tapping the row toggles the switch,
            // and only the checked-change listener saves the value, so taps on the row and taps on
            // the switch itself are both persisted.
            view.findViewById<SettingItemView>(R.id.message_debug_switch).setSwitchChecked(Preferences.isShowDebugInfo())
            view.findViewById<SettingItemView>(R.id.message_debug_switch).setOnClickListener {
                view.findViewById<SettingItemView>(R.id.message_debug_switch).toggleSwitch()
            }
            view.findViewById<SettingItemView>(R.id.message_debug_switch).itemSwitch.setOnCheckedChangeListener { _, isChecked ->
                Preferences.setIsShowDebugInfo(isChecked)
            }
        }

        // Needs the final version string, so it runs after the debug suffix may have been added.
        setVersionInfo()

        // The initial state is read straight from AppSession; later changes arrive through
        // userUpdatedLiveEvent, which repeats much the same calls.
        setUser(AppSession.getUser())
        syncBottomNavigationBadge(AppSession.getUser())
        setAppAdminItemsVisibility()
        setNewDevicesBadgeCounter(AppSession.getUser()?.newDevicesCount)
        setAppSettingsBadgeCounter()
        updateOptionsMenuItemsVisibility()
    }

    /**
     * Names the language in that same language. For example, a stored "de" gives
     * Locale("de").getDisplayLanguage(Locale("de")) = "Deutsch", and "es" gives "español", which
     * capitalize turns into "Español".
     */
    private fun getCurrentLanguageDisplayName(): String {
        val locale = Locale(LocaleHelper.getLanguage(App.context))
        val displayName = locale.getDisplayLanguage(locale)
        return displayName.capitalize()
    }

    override fun onPreCreate() {
        super.onPreCreate()

        // Scoped to this fragment, so the same view model is returned when the fragment's view is
        // rebuilt or the configuration changes.
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The observers follow the fragment's lifecycle rather than the view's, so each handler
        // checks activity before starting a screen.
        viewModel.openWalletLiveEvent.observe(this, Observer {
            if (activity != null) {
                SettingsPaymentAccountsActivity.start(activity!!)
            }
        })
        // The bottom badge is recounted afterwards, because newerVersionAvailable adds one to it
        // and also decides whether the update row is shown.
        viewModel.softUpdateLiveEvent.observe(this, Observer {
            showSoftUpdateAlert()

            syncBottomNavigationBadge(AppSession.getUser())
        })
        // setUser decides logged-in versus logged-out from AppSession; the user passed in only
        // supplies the name and avatar.
        viewModel.userUpdatedLiveEvent.observe(this, Observer { user ->
            setUser(user)
            syncBottomNavigationBadge(user)
            setNewDevicesBadgeCounter(user?.newDevicesCount)
            setAppSettingsBadgeCounter()
            setAppAdminItemsVisibility()
            updateOptionsMenuItemsVisibility()
        })
        // A null channel is ignored, as is any event that arrives while no activity is attached.
        viewModel.openSavesChannel.observe(this, Observer { channel ->
            if (channel != null && activity != null) {
                AbstractChatActivity.start(activity!!, channel = channel)
            }
        })
        viewModel.openPrivacyLiveEvent.observe(this, Observer {
            if (activity != null) SettingsPrivacyActivity.start(activity!!)
        })
        viewModel.openSecurityLiveEvent.observe(this, Observer {
            if (activity != null) SettingsSecurityActivity.start(activity!!)
        })
        viewModel.openNotificationsLiveEvent.observe(this, Observer {
            if (activity != null) SettingsAlertsSoundsActivity.start(activity!!)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings_with_toolbar, container, false)
    }

    /**
     * A null count, for example when there is no user, clears the badge by passing 0.
     */
    private fun setNewDevicesBadgeCounter(newDeviceCount: Int?) {
        view!!.findViewById<SettingItemWithIconView>(R.id.setting_security)
            .setCounterBadge(newDeviceCount ?: 0)
    }

    /**
     * Uses the same report count that syncBottomNavigationBadge adds to the tab badge, so the row
     * badge and the tab badge stay consistent.
     */
    private fun setAppSettingsBadgeCounter() {
        view!!.findViewById<SettingItemWithIconView>(R.id.setting_app_settings)
            .setCounterBadge(getAppSettingsBadgeCount())
    }

    /**
     * Shown if the current user is either the app owner or an app admin; hidden otherwise.
     */
    private fun setAppAdminItemsVisibility() {
        view!!.findViewById<View>(R.id.app_admin_items).visibility =
                if (AppSession.isCurrentUserAppOwner() || AppSession.isCurrentUserAppAdmin()) View.VISIBLE
                else View.GONE
    }

    /**
     * The wrapper visibilities depend only on AppSession.isLoggedIn(). In the logged-out case the
     * avatar placeholder is restored and the debug text is cleared, so stale user details do not
     * remain after logout.
     */
    private fun setUser(user: User?) {
        view!!.findViewById<LinearLayout>(R.id.logged_out_wrapper).visibility =
            if (AppSession.isLoggedIn()) View.GONE else View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.logged_in_wrapper).visibility =
            if (AppSession.isLoggedIn()) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.app_settings_items).visibility =
            if (AppSession.isLoggedIn()) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.app_settings_privacy_security).visibility =
                if (AppSession.isLoggedIn()) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.user_items).visibility =
                if (AppSession.isLoggedIn()) View.VISIBLE else View.GONE

        // The similar-apps row needs both a non-global build and a session, and the invite row's
        // bottom divider uses the same test, so the divider appears only when the row below it is
        // visible.
        view!!.findViewById<SettingItemWithIconView>(R.id.settings_similar_apps)
                .visibility = if (!AppHelper.global && AppSession.isLoggedIn()) View.VISIBLE else View.GONE
        view!!.findViewById<SettingItemWithIconView>(R.id.settings_invite_friends_link)
                .setShowBottomLine(!AppHelper.global && AppSession.isLoggedIn())

        if (AppSession.isLoggedIn()) {
            view!!.findViewById<TextView>(R.id.username).text = user?.fullName

            user?.let { view!!.findViewById<UserAvatarView>(R.id.avatar_image_view).load(it) }
            // The debug user and device IDs appear only when the is_release string is exactly
            // "false".
            if (App.s(R.string.is_release) == "false") {
                view!!.findViewById<TextView>(R.id.debug_info_text_view).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.debug_info_text_view).setText(
                    "User ID: " + AppSession.getUser()?.id +
                            "\nDevice ID: " + AppSession.getDeviceId()
                )
            }
        } else {
            view!!.findViewById<UserAvatarView>(R.id.avatar_image_view).showPlaceHolder()
            view!!.findViewById<TextView>(R.id.debug_info_text_view).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.debug_info_text_view).setText("")
        }

    }

    /**
     * Tapping the version text copies the whole label, including any debug suffix, as plain text
     * and confirms with a toast.
     */
    private fun setVersionInfo() {
        view!!.findViewById<TextView>(R.id.version_text_view).text = version
        view!!.findViewById<TextView>(R.id.version_text_view).setOnClickListener {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text", version)
            clipboard.primaryClip = clip
            Toast.makeText(activity, R.string.version_copied_to_clipboard, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        LogHelper.log(this, "onConnectionFailed: ", connectionResult)
    }

    /**
     * setCancelable(false) means the dialog can only be closed with its buttons; Cancel just
     * dismisses it.
     */
    private fun showLogOutWarning() {
        activity?.let {
            val alertDialogBuilder = AlertDialog.Builder(it)

            alertDialogBuilder.setMessage(getString(R.string.settings_cell_logout_window_description))
                .setCancelable(false)
                .setPositiveButton(R.string.settings_cell_logout_window_logout,
                    DialogInterface.OnClickListener { _, _ ->
                        logout()
                    })
                .setNegativeButton(R.string.alert_cancel, null)

            alertDialogBuilder.show()
        }
    }

    /**
     * The social providers are signed out before the app session ends.
     */
    private fun logout() {
        signOutSocialNetworks()

        AppSession.logoutWithResponse()
    }

    /**
     * Each provider has its own try block, so an exception from Facebook still lets the Google
     * sign-out run, and neither stops the session logout.
     */
    private fun signOutSocialNetworks() {
        try {
            LoginManager.getInstance().logOut()
        } catch (e: Exception) {
            LogHelper.e(this, "LoginManager.getInstance().logOut()", e)
        }

        try {
            // The sign-out completes asynchronously; its status is only logged when the callback
            // fires.
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                object : ResultCallback<Status> {
                    override fun onResult(status: Status) {
                        LogHelper.log(this@SettingsFragment, "Auth.GoogleSignInApi.signOut", status.toString())
                    }
                }
            )
        } catch (e: Exception) {
            LogHelper.e(this, "Auth.GoogleSignInApi.signOut", e)
        }
    }

    private fun buildGoogleApiClient() {
        // Requests the "profile" scope and an ID token for the configured OAuth client, with the
        // same options used to build the client below.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(Scope("profile"))
            .requestIdToken(App.context.getString(R.string.oauth_client_id))
            .build()

        // enableAutoManage connects and disconnects the client with the activity's lifecycle and
        // reports unresolved connection failures to onConnectionFailed.
        googleApiClient = if (activity != null) GoogleApiClient.Builder(App.context)
            .enableAutoManage(activity!!, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build() else null
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // stopAutoManage needs the activity, so it is skipped when the fragment has already been
        // detached.
        if (activity != null && googleApiClient != null) {
            googleApiClient!!.stopAutoManage(activity!!)
        }

        // The client is disconnected even when there was no activity to stop auto-management on.
        if (googleApiClient != null) {
            googleApiClient!!.disconnect()
        }
    }

    /**
     * Requires a session, a non-null user and an attached activity; otherwise the tap does
     * nothing.
     */
    private fun openEditProfile() {
        if (AppSession.isLoggedIn() && AppSession.getUser() != null && activity != null) {
            EditProfileActivity.start(activity!!, AppSession.getUser()!!, this)
        }
    }

    private fun openPublicProfile() {
        if (AppSession.isLoggedIn() && activity != null) {
            ProfileActivity.start(activity!!, AppSession.getUser(), fragment = this)
        }
    }

    /**
     * Shows the update row with a blue badge of 1 when a newer version is known, and hides the
     * whole row otherwise.
     */
    private fun setUpdateAvailableBadge() {
        if (AppSession.newerVersionAvailable) {
            view!!.findViewById<View>(R.id.new_version_item).visibility = View.VISIBLE
            view!!.findViewById<SettingItemWithIconView>(R.id.setting_update_available)
                .setCounterBadge(1, R.drawable.counter_blue_background)
        } else {
            view!!.findViewById<View>(R.id.new_version_item).visibility = View.GONE
        }
    }

    private fun openUpdateLink() {
        // Opens the store URI from resources; the install button in showSoftUpdateAlert builds the
        // same intent.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(App.s(R.string.play_store_intent_uri)))
        startActivity(browserIntent)
    }

    /**
     * The tab badge is a count of categories, not a sum of items. For example, 3 reported groups,
     * 0 reported users, 2 new devices and an available update give 1 + 0 + 1 + 1 = 3. The update
     * row is refreshed here as well.
     */
    private fun syncBottomNavigationBadge(user: User?) {
        var count = getAppSettingsBadgeCount() + ((if (user?.newDevicesCount ?: 0 > 0) 1 else 0) ?: 0)

        if (AppSession.newerVersionAvailable) count++

        setUpdateAvailableBadge()
        setBadgeCounter(count)
    }

    /**
     * Returns 0, 1 or 2: one for any reported groups and one for any reported users, with a
     * missing user counting as zero.
     */
    private fun getAppSettingsBadgeCount(): Int {
        var count = if (AppSession.getUser()?.reportedGroupsCount ?: 0 > 0) 1 else 0
        count += if ((AppSession.getUser()?.reportedUsersCount ?: 0) > 0) 1 else 0

        return count
    }

    /**
     * The dialog can only be closed with Install, which opens the store, or Later, which just
     * dismisses it.
     */
    private fun showSoftUpdateAlert() {
        activity?.let {
            val alertDialogBuilder = AlertDialog.Builder(it)

            alertDialogBuilder.setMessage(getString(R.string.app_update_alert))
                .setCancelable(false)
                .setTitle(R.string.settings_cell_update_available)
                .setPositiveButton(R.string.install,
                    DialogInterface.OnClickListener { _, _ ->
                        val browserIntent = Intent(
                            Intent.ACTION_VIEW, Uri.parse(App.s(R.string.play_store_intent_uri))
                        )
                        startActivity(browserIntent)
                    })
                .setNegativeButton(R.string.later, null)
            alertDialogBuilder.show()
        }
    }

    companion object {

        /**
         * Stores the position under the "position" key of the arguments; when no position is given
         * it is 0.
         */
        fun newInstance(position: Int = 0): SettingsFragment {
            val myFragment = SettingsFragment()

            val args = Bundle()
            args.putInt("position", position)
            myFragment.arguments = args

            return myFragment
        }
    }
}
