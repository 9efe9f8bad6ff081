/*
 * The view model pages the banned members through pageRequest and its base class. It also unbans
 * members, with at most one request at a time per member. The activity's adapter reads members and
 * inProgress directly and redraws the whole list on every changedLiveEvent. Row clicks come back
 * through the holder's Listener by position: a row click opens the member's profile and the button
 * unbans. Unban errors reach the activity as one-shot messages shown in an alert.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.GroupAdminBlockedMemberViewHolder
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.BannedGroupMember
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.GroupMembersPageViewModel

/** A group's banned members, a page at a time, for its owner and admins: who banned each and until when; unban. */
class GroupBannedMembersViewModel : GroupMembersPageViewModel<BannedGroupMember>() {
    /**
     * Ids of members whose unban request is running; their rows are bound in a busy state.
     */
    val inProgress = HashSet<Long>()
    val errorLiveEvent = SingleLiveEvent<String>()

    override fun pageRequest(page: Int, limit: Int) = ApiClient.service.getBannedMembers(channel.id, page, limit)

    fun unban(position: Int) {
        val member = members.getOrNull(position) ?: return
        // add returns false for an id already present, so a second tap while the request runs
        // sends nothing.
        if (!inProgress.add(member.id)) return
        // The list is redrawn at once so the row shows its busy state before the answer arrives.
        changedLiveEvent.call()
        subscriptions.add(ApiClient.service.unbanMember(channel.id, member.id).subscribeAsync(object : ApiSubscriberNew<Void>() {
            override fun onSuccess() {
                // The member is removed by object, not by position, because rows may have shifted
                // while the request ran.
                members.remove(member)
            }

            override fun onKnownError(message: String) {
                // The server's own message is shown as it is; other failures show a generic text.
                errorLiveEvent.value = message
            }

            override fun onFailure() {
                errorLiveEvent.value = App.s(R.string.group_group_info_error)
            }

            override fun onFinish() {
                // Clearing the id and redrawing restores the row, or drops it if it was removed,
                // and updates the empty-list text.
                inProgress.remove(member.id)
                changedLiveEvent.call()
            }
        }))
    }
}

class GroupBannedMembersActivity : ToolbarActivity(), GroupAdminBlockedMemberViewHolder.Listener {
    private lateinit var viewModel: GroupBannedMembersViewModel

    override val layoutResourceId get() = R.layout.activity_manage_items

    override fun onPreCreate() {
        // ViewModelProviders gives back the same view model for this activity across configuration
        // changes. It is given the channel decoded from the intent's JSON.
        viewModel = ViewModelProviders.of(this).get(GroupBannedMembersViewModel::class.java)
        viewModel.init(GsonFactory.gson.fromJson(intent.getStringExtra(keyChannel), GroupChannel::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.group_group_info_banned)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // The text is set once here and shown only while the list is empty.
        val infoText = findViewById<TextView>(R.id.info_text).apply { setText(R.string.group_group_info_banned_none) }
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = object : RecyclerView.Adapter<GroupAdminBlockedMemberViewHolder>() {
            override fun getItemCount() = viewModel.members.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = GroupAdminBlockedMemberViewHolder(
                    LayoutInflater.from(parent.context).inflate(GroupAdminBlockedMemberViewHolder.layoutResourceId, parent, false), this@GroupBannedMembersActivity)

            override fun onBindViewHolder(holder: GroupAdminBlockedMemberViewHolder, position: Int) =
                    viewModel.members[position].let { holder.bind(it, it.id in viewModel.inProgress) }
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is loaded when the last visible row is within 5 of the end; with
                // 30 members, row 25 triggers it. The call is posted because the adapter may not
                // change during a scroll callback.
                if (layoutManager.findLastVisibleItemPosition() >= viewModel.members.size - 5) recyclerView.post { viewModel.loadMore() }
            }
        })
        viewModel.changedLiveEvent.observe(this, Observer {
            recyclerView.adapter!!.notifyDataSetChanged()
            infoText.visibility = if (viewModel.members.isEmpty()) View.VISIBLE else View.GONE
        })
        viewModel.errorLiveEvent.observe(this, Observer { it?.let { message -> im.grouvi.app.ui.dialogs.AlertDialogFragment.newAlertMessage(message).show(supportFragmentManager, "error_alert") } })
    }

    override fun onAdminBlockedUserClick(position: Int) {
        // Nothing happens for a position past the list or for a member without a user.
        viewModel.members.getOrNull(position)?.user?.let { ProfileActivity.start(this, user = it) }
    }

    override fun onButtonClick(position: Int) = viewModel.unban(position)

    companion object {
        private const val keyChannel = "channel"

        // The channel travels as JSON under keyChannel and is read back in onPreCreate.
        fun start(context: Context, channel: GroupChannel) =
                context.startActivity(Intent(context, GroupBannedMembersActivity::class.java).putExtra(keyChannel, channel.toJsonString()))
    }
}
