/*
 * GroupInfoViewModel holds the channel, the optional membership and the paged members.
 * GroupInfoAdapter draws from it and calls back into this activity through
 * GroupInfoAdapterListener and the link listener. Actions either open another screen directly or
 * ask the view model, whose live events then redraw the list or open the reports screen. Whether
 * the admin menu appears is taken from the view model when the options menu is created.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem

import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.GroupInfoAdapter
import im.grouvi.app.adapters.GroupInfoAdapterListener
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.modules.settings.showReports.ShowReportsActivity
import im.grouvi.app.ui.extensions.LinkifyTextView
import im.grouvi.app.viewmodels.GroupInfoViewModel

/** A group's info and members; its owner and admins also reach the join requests, reports, admins and banned members. */
class GroupInfoActivity : ToolbarActivity(), GroupInfoAdapterListener, LinkifyTextView.Listener {
    private lateinit var viewModel: GroupInfoViewModel

    override val layoutResourceId get() = R.layout.activity_manage_items

    override fun getBaseViewModel() = viewModel

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(GroupInfoViewModel::class.java)
        // The membership extra is optional; when it is absent, null is passed.
        viewModel.init(GsonFactory.gson.fromJson(intent.getStringExtra(keyChannel), GroupChannel::class.java),
                intent.getStringExtra(keyMembership)?.let { GsonFactory.gson.fromJson(it, Membership::class.java) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.group_group_info_title)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        // The last argument opens a member's profile from the list.
        recyclerView.adapter = GroupInfoAdapter(viewModel, this, this) { ProfileActivity.start(this, user = it) }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // With 30 members, a last visible row of 25 loads the next page. The call is
                // posted because the adapter may not change during a scroll callback.
                if (layoutManager.findLastVisibleItemPosition() >= viewModel.members.size - 5) recyclerView.post { viewModel.loadMore() }
            }
        })
        // Any change in the view model redraws the whole list.
        viewModel.changedLiveEvent.observe(this, Observer { recyclerView.adapter!!.notifyDataSetChanged() })
        // Reports arrive here after showReportedUsers asks the view model to load them.
        viewModel.reportsLiveEvent.observe(this, Observer { it?.let { reports -> ShowReportsActivity.start(this, reports) } })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only managers get the admins and banned entries; other users get an empty menu.
        if (viewModel.isManager) menuInflater.inflate(R.menu.group_info, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.group_admins -> { ManageAdminsActivity.start(this, viewModel.channel); true }
        R.id.group_banned -> { GroupBannedMembersActivity.start(this, viewModel.channel); true }
        else -> super.onOptionsItemSelected(item)
    }

    override fun shareGroup() = ShareActivity.start(this, viewModel.channel)

    override fun showUserRequests() = startActivity(JoinRequestsActivity.getIntent(this, viewModel.channel))

    /**
     * This only starts loading; the reports screen opens from reportsLiveEvent once the reports
     * arrive.
     */
    override fun showReportedUsers() = viewModel.loadReports()

    override fun onAvatarClick() {
        // The avatar viewer gets a JSON map holding only avatar_thumb under the user key, so it
        // shows the group's thumbnail the way it shows a user's.
        startActivity(Intent(this, ProfileAvatarViewActivity::class.java)
                .putExtra(Constants.KEY_USER, mapOf("avatar_thumb" to viewModel.channel.avatarThumb).toJsonString()))
    }

    override fun showMedia() {
        // Nothing happens while the view model has no media parameters.
        viewModel.mediaParams?.let { MediaViewActivity.start(this, it) }
    }

    override fun onLinkClick(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    companion object {
        private const val keyChannel = "channel"
        private const val keyMembership = "membership"

        fun start(context: Context, channel: GroupChannel, membership: Membership?) {
            // The membership is added only when given, which matches the optional read in
            // onPreCreate.
            context.startActivity(Intent(context, GroupInfoActivity::class.java).putExtra(keyChannel, channel.toJsonString())
                    .apply { membership?.let { putExtra(keyMembership, it.toJsonString()) } })
        }
    }
}
