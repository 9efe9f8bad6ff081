/*
 * Builds the admin hub on a fixed layout. One map pairs each row's view id with the screen it
 * opens, and a single loop sets every click listener from that map. onResume reads the reported
 * users and reported groups counts from the session user, so a count that changed while another
 * screen was open shows on return.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule
import im.grouvi.app.modules.settings.manageUsers.ManageUsersModule
import im.grouvi.app.modules.settings.showReports.ReportedItemsActivity
import im.grouvi.app.ui.extensions.SettingItemWithIconView

/** The app administration hub for the app's owner and admins: one row per admin screen. */
class SettingsAppSettingsActivity : ToolbarActivity() {

    override val layoutResourceId get() = R.layout.activity_settings_app_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title string takes the app's name as its argument.
        setToolbarTitle(getString(R.string.settings_cell_admin_settings, getString(R.string.app_name)))
        // Every id here must exist in the layout, since the found view is used without a null
        // check. A new row needs one more pair in this map and nothing else.
        mapOf<Int, () -> Unit>(
            R.id.setting_manage_users to { ManageUsersModule.start(this) },
            R.id.setting_app_admins to { ManageAppAdminsModule.start(this) },
            R.id.setting_blocked_users to { BlockedUsersModule.start(this) },
            R.id.setting_reported_users to { ReportedItemsActivity.start(this, ReportedItemsActivity.USERS) },
            R.id.setting_reported_groups to { ReportedItemsActivity.start(this, ReportedItemsActivity.GROUPS) },
            R.id.setting_posts to { SettingsManagePostsActivity.start(this) },
            R.id.setting_mandatory_group to { SettingsMandatoryGroupActivity.start(this) },
            R.id.setting_unregistered_users to { SettingsAddUserActivity.start(this) },
            R.id.setting_app_contacts to { ManageAppContactsActivity.start(this) }
        ).forEach { (id, open) -> findViewById<View>(id).setOnClickListener { open() } }
    }

    // The counts come with each data sync.
    override fun onResume() {
        super.onResume()
        // With no session user, or no count, the badge gets 0.
        findViewById<SettingItemWithIconView>(R.id.setting_reported_users).setCounterBadge(AppSession.getUser()?.reportedUsersCount ?: 0)
        findViewById<SettingItemWithIconView>(R.id.setting_reported_groups).setCounterBadge(AppSession.getUser()?.reportedGroupsCount ?: 0)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsAppSettingsActivity::class.java))
        }
    }
}
