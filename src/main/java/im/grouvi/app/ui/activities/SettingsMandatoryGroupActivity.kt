/*
 * Lets an admin turn a single mandatory group on or off. On create it reads the first active
 * mandatory group from the local store. mandatoryChannel then drives both the group card and which
 * confirmation a switch tap opens. Turning on asks the server to create a group with MANDATORY
 * privacy, then appends the channel and a membership locally. Turning off deletes it on the server
 * and filters both out locally. Cancelling a dialog, or a failed request, flips the switch back.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ChannelMembership
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Privacy
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.SettingItemView

import java.util.HashMap

class SettingsMandatoryGroupActivity : ToolbarActivity(), View.OnClickListener {

    private lateinit var mandatorySwitch: SettingItemView
    private lateinit var groupHolder: LinearLayout
    /**
     * Null means no mandatory group. It is changed only through setMandatoryChannel, so the card
     * and the dialog choice stay in step.
     */
    private var mandatoryChannel: GroupChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_management_mandatory_group)
        setToolbarTitle(R.string.settings_admin_mandatory_group_title)

        mandatorySwitch = findViewById(R.id.mandatory_group_switch)
        groupHolder = findViewById(R.id.group_holder)

        // The listener is on the inner switch, which has already flipped by the time onClick runs,
        // so every non-committing path must toggle it back.
        mandatorySwitch.itemSwitch.setOnClickListener(this)

        fetchMandatoryGroupFromLocalDb()
    }

    //
    // Data
    //
    private fun fetchMandatoryGroupFromLocalDb() {
        // Only the first group in the result is used. An empty list leaves the switch and
        // mandatoryChannel untouched.
        ChannelItemsManager.getActiveMandatoryGroup().subscribe { allGroups ->
            allGroups.getOrNull(0)?.let { firstMandatoryGroup ->
                setMandatoryChannel(firstMandatoryGroup.channel as GroupChannel)
                mandatorySwitch.setSwitchChecked(true)
            }
        }
    }

    //
    // UI
    //
    override fun onClick(v: View?) {
        onSwitchChange()
    }

    private fun onSwitchChange() {
        // The dialog is chosen from mandatoryChannel, not from the switch's checked state.
        if (mandatoryChannel == null) {
            showSwitchOnWarning()
        } else {
            showSwitchOffWarning()
        }
    }

    private fun showSwitchOnWarning() {
        // Not cancelable, so the dialog closes only through a button, and each button either
        // commits or reverts the switch.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.settings_admin_mandatory_group_turn_on_message))
            .setCancelable(false)
            .setPositiveButton(R.string.alert_turn_on) { _, _ -> switchOnMandatoryGroup() }
            .setNegativeButton(R.string.alert_cancel) { _, _ -> mandatorySwitch.toggleSwitch() }
            .show()
    }

    private fun showSwitchOffWarning() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.settings_admin_mandatory_group_turn_off_message))
            .setCancelable(false)
            .setPositiveButton(R.string.alert_turn_off) { _, _ -> switchOffMandatoryGroup() }
            .setNegativeButton(R.string.alert_cancel) { _, _ -> mandatorySwitch.toggleSwitch() }
            .show()
    }

    private fun switchOnMandatoryGroup() {

        subscribe(ApiClient.service.createGroup(createParams()), object: ApiAppSubscriber<ChannelMembership>() {
            override fun onSuccess(group: ChannelMembership) {
                setMandatoryChannel(group.channel as GroupChannel)
                // The local store holds the group and the user's membership, as the server now does.
                ChannelsManager.get().subscribe { ChannelsManager.update(it + group.channel) }
                // The locally added membership carries only the new channel's id.
                MembershipsManager.get().subscribe { MembershipsManager.update(it + Membership().apply { channelId = group.channel.id }) }
                ChannelItemsManager.update()
            }

            override fun onFailure() {
                super.onFailure()
                mandatorySwitch.toggleSwitch()
            }
        })
    }

    private fun switchOffMandatoryGroup() {

        subscribeAsync(ApiClient.service.deleteGroup(mandatoryChannel?.id), object: ApiSubscriberNew<Void>() {

            override fun onSuccess() {
                // The id is captured before setMandatoryChannel(null) below clears the field, so
                // both filters remove the deleted group rather than comparing against null.
                val id = mandatoryChannel?.id
                ChannelsManager.get().subscribe { list -> ChannelsManager.update(list.filter { it.id != id }) }
                MembershipsManager.get().subscribe { list -> MembershipsManager.update(list.filter { it.channelId != id }) }
                ChannelItemsManager.update()
                setMandatoryChannel(null)
            }

            override fun onFailure() {
                super.onFailure()
                mandatorySwitch.toggleSwitch()
            }
        })
    }

    private fun setMandatoryChannel(channel: GroupChannel?) {
        mandatoryChannel = channel
        // When cleared, the card is hidden and its title and subtitle are set to null. The avatar
        // is loaded only when a channel is present.
        groupHolder.visibility = if (mandatoryChannel == null) View.GONE else View.VISIBLE
        groupHolder.findViewById<TextView>(R.id.title).text = mandatoryChannel?.displayTitle
        groupHolder.findViewById<TextView>(R.id.subtitle).text = mandatoryChannel?.membersCountText
        mandatoryChannel?.let {
            groupHolder.findViewById<GroupAvatarView>(R.id.avatar).loadThumb(it)
        }
    }

    private fun createParams(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        // Privacy is the only field sent when the group is created.
        params["privacy"] = Privacy.MANDATORY.rawValue
        return params
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsMandatoryGroupActivity::class.java))
        }
    }
}
