/*
 * Sends two independent requests from onCreate. One lists the devices as rows; the other marks
 * them seen and puts the returned user into the session. Neither waits for the other, so the rows
 * and the session update land in whichever order the responses arrive.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.Device
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.DateHelper

/** Security: the devices the user has logged in on. Seeing them clears the new-devices count on the server and on the Settings badge. */
class SettingsSecurityActivity : ToolbarActivity() {
    override val layoutResourceId: Int = R.layout.activity_settings_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_security)
        subscribe(ApiClient.service.getDevices(), object : ApiAppSubscriber<List<Device>>() {
            override fun onSuccess(result: List<Device>) = result.forEach {
                // Joins only the non-null parts; for example, model "Pixel", platform null and
                // osVersion "9" give "Pixel 9". A missing login date leaves the hint empty.
                addSettingRow(listOfNotNull(it.model, it.platform, it.osVersion).joinToString(" "),
                    it.loggedInAt?.let { date -> DateHelper.getFormattedDateForLastSeen(date) } ?: "")
            }
        })
        subscribe(ApiClient.service.markDevicesSeen(), object : ApiAppSubscriber<User>() {
            override fun onSuccess(result: User) = AppSession.updateUser(result)
        })
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsSecurityActivity::class.java))
        }
    }
}
