/*
 * Lists a group channel's members and lets the user switch each one between admin and plain
 * member. The channel comes in the intent as JSON, is decoded in onPreCreate and handed to
 * ManageAdminsViewModel, which loads the members a page at a time. Adapter callbacks for a toggle,
 * a profile tap or reaching the bottom come back here and are passed on. The view model answers
 * with live events: a list change rebuilds the adapter's data, one member result redraws that row,
 * and an error opens an alert.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.ManageAdminsAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.User
import im.grouvi.app.ui.dialogs.AlertDialogFragment

/** The group's members with a button that makes each an admin or a plain member again; searchable by name. */
class ManageAdminsActivity : ToolbarActivity(), ManageAdminsAdapter.Listener {
    private lateinit var viewModel: ManageAdminsViewModel
    /**
     * Built along with the activity and given the activity as its listener, so its callbacks reach
     * the overrides below.
     */
    private val adapter = ManageAdminsAdapter(this)
    /**
     * Lazy, so the lookup waits until its first use in onCreate, after the layout is in place.
     */
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }

    override val layoutResourceId get() = R.layout.activity_manage_items

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(ManageAdminsViewModel::class.java)
        // onCreate reads viewModel.channel, so the view model must be initialised here first. The
        // extra is the JSON that start writes under the same key.
        viewModel.init(GsonFactory.gson.fromJson(intent.getStringExtra(keyChannel), GroupChannel::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.group_group_info_admins)
        setToolbarSubTitle(android.text.SpannableString(viewModel.channel.displayTitle))
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Each change gives the adapter a fresh snapshot of the members, whether every page is
        // loaded, and the current query.
        viewModel.changedLiveEvent.observe(this, Observer { adapter.setData(ManageAdminsViewModel.MembersData(viewModel.members, viewModel.allLoaded, viewModel.query)) })
        viewModel.memberLiveEvent.observe(this, Observer { it?.let { member -> adapter.invalidateMemberView(member) } })
        viewModel.errorLiveEvent.observe(this, Observer { it?.let { message -> AlertDialogFragment.newAlertMessage(message).show(supportFragmentManager, "error_alert") } })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_users, menu)
        (menu.findItem(R.id.search_button).actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String) = false

            override fun onQueryTextChange(newText: String): Boolean {
                // Trims the text and turns blank text into null. The view model ignores an
                // unchanged query, so typing "ann " after "ann" causes no reload.
                viewModel.query = newText.trim().ifEmpty { null }
                return true
            }
        })
        return true
    }

    override fun onToggleAdmin(member: GroupMember) = viewModel.toggleAdmin(member)

    override fun onOpenProfile(user: User) = ProfileActivity.start(this, user = user)

    /** Posted: the list may not change while it binds. */
    override fun onBottomReached() {
        recyclerView.post { viewModel.loadMore() }
    }

    companion object {
        private const val keyChannel = "channel"

        fun start(context: Context, channel: GroupChannel) =
                context.startActivity(Intent(context, ManageAdminsActivity::class.java).putExtra(keyChannel, channel.toJsonString()))
    }
}
