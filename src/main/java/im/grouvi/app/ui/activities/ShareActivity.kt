/*
 * Runs in one of two modes, chosen by the intent: a KEY_GROUP extra means group sharing, and
 * without it the screen forwards the post named by KEY_POST_ID. In group mode ShareGroupAdapter
 * lists chats and contacts and reports the choice through onSelectedItemsChange. In forward mode
 * forwardAdapter and forwardTo hold the choice, and onChannelClick feeds the same callback. That
 * callback drives the strip of chosen items and the send button in both modes. send opens the SMS
 * app for contacts, then posts the chosen chats to the server.
 */
package im.grouvi.app.ui.activities

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.SelectedContactsAdapter
import im.grouvi.app.adapters.ShareGroupAdapter
import im.grouvi.app.adapters.holders.ShareMembershipItemViewHolder
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.helpers.ShareHelper
import im.grouvi.app.viewmodels.SelectContactsViewModel

/**
 * Shares a group to up to five of the user's chats and to phone contacts (by SMS, or its link through
 * other apps), or forwards a post to chats. What is chosen shows in a strip on top; a tap there
 * unselects it. The server puts one message carrying the group, or the post as an article, in each chat.
 */
class ShareActivity : ToolbarActivity(), ShareGroupAdapter.Listener, SelectedContactsAdapter.Listener, ShareMembershipItemViewHolder.Listener {
    /**
     * Created in onPreCreate and returned by getBaseViewModel; its contacts are loaded only in
     * group mode.
     */
    private lateinit var contactsViewModel: SelectContactsViewModel
    override val layoutResourceId = R.layout.activity_share
    /**
     * Null means forward mode, and it is checked throughout to choose between the two paths.
     */
    private var group: GroupChannel? = null
    /**
     * The chats as they stood when the screen opened, newest sortDate first. Both modes index into
     * this same list.
     */
    private var chats = listOf<ChannelItem>()
    /**
     * Assigned only in group mode, so forward-mode code must not touch it.
     */
    private lateinit var shareAdapter: ShareGroupAdapter
    private val selectedAdapter = SelectedContactsAdapter()
    /** The chats a post goes to; a group's choice is kept by its adapter. */
    private val forwardTo = mutableListOf<ChannelItem>()

    override fun onPreCreate() {
        contactsViewModel = ViewModelProviders.of(this).get(SelectContactsViewModel::class.java)
        contactsViewModel.init(true)
    }

    override fun getBaseViewModel() = contactsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        group = intent.getStringExtra(KEY_GROUP)?.let { GsonFactory.gson.fromJson(it, GroupChannel::class.java) }
        // The subject's value is read once, so later changes to the chat list do not reach this
        // screen.
        chats = ChannelItemsManager.itemsSubject.value.sortedByDescending { it.sortDate }
        setToolbarTitle(if (group == null) R.string.share_forward_title else R.string.share_group_title)
        setRightButton(R.string.share_send) { send() }
        // The send button stays hidden until something is chosen; onSelectedItemsChange shows it.
        hideRightButton()
        selectedAdapter.listener = this
        findViewById<RecyclerView>(R.id.selected_recycler_view).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = selectedAdapter
        }
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        val otherApps = findViewById<View>(R.id.share_other_apps)
        // Forward mode stops here: no other-apps row, no contacts and no permission request.
        if (group == null) {
            otherApps.visibility = View.GONE
            list.adapter = forwardAdapter
            return
        }
        otherApps.setOnClickListener { onMoreAppsClick() }
        // Starts with no contacts; showContacts fills them in once the view model reports data.
        shareAdapter = ShareGroupAdapter(emptyList(), this).apply { memberships = chats }
        list.adapter = shareAdapter
        contactsViewModel.dataChangedLiveEvent.observe(this, Observer { showContacts() })
        // With the permission already held, contacts load at once; otherwise the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) contactsViewModel.loadContacts()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CONTACTS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, or an empty result from a cancelled request, leaves the list without contacts.
        if (requestCode == REQUEST_CONTACTS && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) contactsViewModel.loadContacts()
    }

    /** The phone's contacts, those on the app too, by name; the adapter builds its rows again. */
    private fun showContacts() {
        // The two lists are merged before sorting, so contacts on the app are mixed in by name
        // rather than kept apart.
        shareAdapter.contacts = (contactsViewModel.contacts + contactsViewModel.existingContacts.map { it.contact }).sortedBy { it.name }
        shareAdapter.items.clear()
        shareAdapter.notifyDataSetChanged()
    }

    /**
     * Forward mode's list: one row per chat, ticked while it is in forwardTo. A tap on a row
     * arrives at onChannelClick.
     */
    private val forwardAdapter = object : RecyclerView.Adapter<ShareMembershipItemViewHolder>() {
        override fun getItemCount() = chats.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ShareMembershipItemViewHolder(
            LayoutInflater.from(parent.context).inflate(ShareMembershipItemViewHolder.layoutResourceId, parent, false), this@ShareActivity)

        override fun onBindViewHolder(holder: ShareMembershipItemViewHolder, position: Int) =
            holder.bindView(chats[position].channel, true, chats[position] in forwardTo)
    }

    override fun onChannelClick(position: Int) {
        // Toggles the chat: remove returns false when it was not chosen, and then it is added.
        if (!forwardTo.remove(chats[position])) forwardTo += chats[position]
        // A copy is passed, so the strip does not hold the list that later taps change.
        onSelectedItemsChange(emptyList(), forwardTo.toList())
    }

    override fun onSelectedItemsChange(contacts: List<Contact>, memberships: List<ChannelItem>) {
        selectedAdapter.selectedContacts = contacts
        selectedAdapter.selectedMemberships = memberships
        selectedAdapter.notifyDataSetChanged()
        // In forward mode the ticks come from forwardTo here, so the chat list is redrawn from
        // this method.
        if (group == null) forwardAdapter.notifyDataSetChanged()
        if (contacts.isEmpty() && memberships.isEmpty()) hideRightButton() else showRightButton()
    }

    override fun onSelectedMembershipDelete(channelItem: ChannelItem) {
        // In group mode the adapter holds the choice and is told to drop it; forward mode edits
        // forwardTo and refreshes itself below.
        if (group != null) return shareAdapter.unselect(channelItem)
        forwardTo.remove(channelItem)
        onSelectedItemsChange(emptyList(), forwardTo.toList())
    }

    override fun onSelectedContactDelete(contact: Contact) = shareAdapter.unselect(contact)

    override fun onMaxMembershipSelected() = Toast.makeText(this, R.string.share_max_chats, Toast.LENGTH_SHORT).show()

    override fun onAppClick(app: String) = startActivity(ShareHelper.createContentMessageShareIntent(attachment = groupAttachment(), app = app))

    override fun onMoreAppsClick() =
        startActivity(Intent.createChooser(ShareHelper.createContentMessageShareIntent(attachment = groupAttachment()), getString(R.string.share_other_apps)))

    /**
     * Throws if group is null; the other-apps row and the SMS step in send run only in group mode.
     */
    private fun groupAttachment() = GroupAttachment().apply { group = this@ShareActivity.group!! }

    /** The group's link to the chosen contacts by SMS; the group or the post to the chosen chats through the server. */
    private fun send() {
        // Copies are taken, so later changes to the choice do not alter what is sent.
        val chosen = if (group == null) forwardTo.toList() else shareAdapter.selectedMemberships.toList()
        val contacts = if (group == null) emptyList() else shareAdapter.selectedContacts.toList()
        // Reuses the share intent as a SENDTO to an smsto URI with every number joined by ";" (two
        // contacts give smsto:123;456) and copies its EXTRA_TEXT into sms_body.
        if (contacts.isNotEmpty()) ShareHelper.createContentMessageShareIntent(attachment = groupAttachment()).let {
            startActivity(it.setAction(Intent.ACTION_SENDTO).setData(Uri.fromParts("smsto", contacts.joinToString(";") { c -> c.originalNumber }, null))
                .putExtra("sms_body", it.getStringExtra(Intent.EXTRA_TEXT)))
        }
        // With only contacts chosen, the screen closes once the SMS app opens, and nothing goes to
        // the server.
        if (chosen.isEmpty()) return finish()
        val params = hashMapOf<String, Any>("channel_ids" to chosen.map { it.channel.id })
        // Group mode sends group_id with the group's id; forward mode sends post_id from the
        // intent, or 0 if the extra is missing.
        params[if (group == null) "post_id" else "group_id"] = group?.id ?: intent.getLongExtra(KEY_POST_ID, 0)
        // Success shows a toast and closes the screen; failure shows the send button again so the
        // user can retry.
        showProgressBar()
        subscribeAsync(ApiClient.service.shareToChannels(params), doOnSuccessCallback = {
            Toast.makeText(this, R.string.share_sent, Toast.LENGTH_SHORT).show()
            finish()
        }, onFailureCallback = {
            showRightButton()
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show()
        })
    }

    companion object {
        /**
         * The extra that selects group mode and carries the group as JSON; KEY_POST_ID carries the
         * post for forward mode.
         */
        private const val KEY_GROUP = "group"
        private const val KEY_POST_ID = "post_id"
        /**
         * Tags the contacts permission request so that onRequestPermissionsResult can pick out its
         * answer.
         */
        private const val REQUEST_CONTACTS = 1

        /** Shares the group to chats and contacts: the group info screen's share link opens this. */
        fun start(context: Context, group: GroupChannel) =
            context.startActivity(Intent(context, ShareActivity::class.java).putExtra(KEY_GROUP, group.toJsonString()))

        /** Forwards the post to chats. */
        fun start(context: Context, post: Post) =
            context.startActivity(Intent(context, ShareActivity::class.java).putExtra(KEY_POST_ID, post.serverId))
    }
}
