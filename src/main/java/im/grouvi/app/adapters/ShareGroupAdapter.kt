/*
 * Adapter for a share screen that lists chats (memberships) and contacts as selectable rows under
 * section headers, with a "more" row that reveals further chats. getItemCount builds the flat
 * items list of DataRow entries whenever it is empty. Each DataRow carries a view type and either
 * header text or an index into memberships or contacts. Row clicks go from the view holders to
 * onItemClick, which toggles the two selection lists and reports copies of both to Listener. App
 * clicks from ShareMenuAppsAdapter are passed on to the same listener.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.listeners.OnItemClickListener
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.UserAvatarView

class ShareGroupAdapter(
        var contacts: List<Contact>,
        var listener: Listener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnItemClickListener, ShareMenuAppsAdapter.Listener {

    /**
     * Number of chat rows shown before the more row is tapped.
     */
    private val INITIAL_MEMBERSHIPS_COUNT = 5
    /**
     * These four values serve both as DataRow types and as RecyclerView view types, so they must
     * stay distinct.
     */
    private val HEADER = 101
    private val MEMBERSHIP = 102
    private val CONTACT = 103
    private val MORE_BUTTON = 104

    var memberships: List<ChannelItem> = listOf()
        set(value) {
            // Only the visible count is reset here. The items list is left as is, so rows are
            // rebuilt only once items has been emptied.
            field = value
            resetVisibleMemebersipsCount()
        }

    val selectedContacts = mutableListOf<Contact>()

    val selectedMemberships = mutableListOf<ChannelItem>()

    /**
     * Caps the initial count at the list size: 3 memberships give 3 visible rows, while 12 give 5.
     */
    fun resetVisibleMemebersipsCount() {
        visibleMemberships = INITIAL_MEMBERSHIPS_COUNT
        if (memberships.size < INITIAL_MEMBERSHIPS_COUNT) {
            visibleMemberships = memberships.size
        }
    }

    override fun onAppClick(app: String) {
        listener?.onAppClick(app)
    }

    override fun onMoreAppsClick() {
        listener?.onMoreAppsClick()
    }

    /**
     * One entry per adapter position. An empty list means the rows must be rebuilt on the next
     * getItemCount call.
     */
    val items = mutableListOf<DataRow>()

    /**
     * Number of membership rows to build. showAllMemberships and the reset keep it no larger than
     * memberships.size once memberships has been set.
     */
    var visibleMemberships = INITIAL_MEMBERSHIPS_COUNT

    override fun getItemCount(): Int {
        // Rows are built lazily and rebuilt after the list is cleared
        if (items.size == 0) {
            if (memberships.isNotEmpty()) {
                items.add(DataRow(HEADER, App.s(R.string.chats)))
                (0..(visibleMemberships - 1)).forEach {
                    items.add(DataRow(MEMBERSHIP, it))
                }
            }

            // With 12 memberships and 5 visible, the rows are a header, 5 chats, a more row, then
            // the contacts header and one row per contact.
            if (visibleMemberships < memberships.size) {
                items.add(DataRow(MORE_BUTTON))
            }

            if (contacts.isNotEmpty()) {
                items.add(DataRow(HEADER, App.s(R.string.title_contacts)))
                (0..(contacts.size - 1)).forEach {
                    items.add(DataRow(CONTACT, it))
                }
            }
        }

        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (item.type == MORE_BUTTON) {
            return
        }

        if (item.type == HEADER) {
            (holder as HeaderViewHolder).let {
                it.bind(item.text)

                // Only the header in the first position hides its top line. bind makes the line
                // visible again, because holders are reused across positions.
                if (position == 0) {
                    it.hideTopLine()
                }
            }
            return
        }

        if (item.type == MEMBERSHIP) {
            val membership = memberships[item.position]
            (holder as MembershipViewHolder).bind(membership, item.position == (visibleMemberships - 1), selectedMemberships.contains(membership))
            return
        }

        if (item.type == CONTACT) {
            // Any exception from the index lookup or the bind is swallowed, and the row keeps
            // whatever the reused holder last showed.
            try {
                val contact = contacts[item.position]
                (holder as SelectContactViewHolder).bind(contact.name, contact.originalNumber, selectedContacts.contains(contact))
            } catch (ex: Exception) {}
            return
        }
    }

    /**
     * Unknown view types fall back to a header holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        HEADER -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.header_view_holder, parent, false))
        MEMBERSHIP -> MembershipViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.share_group_membership_view_holder, parent, false), this)
        CONTACT -> SelectContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.checkbox_view_holder, parent, false), this)
        MORE_BUTTON -> MoreViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.more_view_holder, parent, false)).apply {
            // The click handler is attached once, when the holder is created, not in
            // onBindViewHolder.
            itemView.setOnClickListener { showAllMemberships() }
        }
        else -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.header_view_holder, parent, false))
    }

    private fun showAllMemberships() {
        // Clearing items makes the next getItemCount call rebuild every row with the new count.
        items.clear()

        // Example: 12 memberships with 5 visible become 15, which is clamped to 12. The rebuild
        // then adds no more row.
        visibleMemberships += 10

        if (visibleMemberships > memberships.size) {
            visibleMemberships = memberships.size
        }

        notifyDataSetChanged()
    }

    /**
     * position is an index into items, taken from the holder's adapterPosition when the click
     * happens.
     */
    override fun onItemClick(position: Int) {
        val item = items[position]

        if (item.type == CONTACT) {
            val contact = contacts[item.position]

            if (selectedContacts.contains(contact)) {
                selectedContacts.remove(contact)
            } else {
                selectedContacts.add(contact)
            }

            notifyItemChanged(position)

            // toList hands the listener new lists, so later toggles do not change what it
            // received.
            listener?.onSelectedItemsChange(selectedContacts.toList(), selectedMemberships.toList())
            return
        }

        if (item.type == MEMBERSHIP) {
            val membership = memberships[item.position]

            if (selectedMemberships.contains(membership)) {
                selectedMemberships.remove(membership)
            } else {
                // No more than five chats can be selected. A sixth attempt notifies the listener
                // and returns without redrawing or reporting a change. Deselecting is always
                // allowed.
                if (selectedMemberships.size >= 5) {
                    listener?.onMaxMembershipSelected()
                    return
                }

                selectedMemberships.add(membership)
            }

            notifyItemChanged(position)

            listener?.onSelectedItemsChange(selectedContacts.toList(), selectedMemberships.toList())
            return
        }
    }

    /**
     * Removes a contact from the selection from outside the list. Nothing happens if it was not
     * selected. All rows are redrawn because the contact's row position is not tracked.
     */
    fun unselect(contact: Contact) {
        if (selectedContacts.contains(contact)) {
            selectedContacts.remove(contact)

            listener?.onSelectedItemsChange(selectedContacts.toList(), selectedMemberships.toList())

            notifyDataSetChanged()
        }
    }

    /**
     * Same as the contact variant, but for chat selections.
     */
    fun unselect(membership: ChannelItem) {
        if (selectedMemberships.contains(membership)) {
            selectedMemberships.remove(membership)

            listener?.onSelectedItemsChange(selectedContacts.toList(), selectedMemberships.toList())

            notifyDataSetChanged()
        }
    }

    /**
     * Section title row. Its top divider can be hidden for the first header.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.header_view_holder_title)
        private val topLine = view.findViewById<View>(R.id.header_top_line)

        fun bind(title: String) {
            this.title.text = title
            topLine.visibility = View.VISIBLE
        }

        fun hideTopLine() {
            topLine.visibility = View.GONE
        }
    }

    class MoreViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class SelectContactViewHolder : RecyclerView.ViewHolder {
        constructor(view: View, listener: OnItemClickListener) : super(view) {
            this.listener = listener

            // adapterPosition is read at click time, so the reported position reflects the row's
            // current place in the adapter.
            view.setOnClickListener { this.listener.onItemClick(adapterPosition) }
        }

        lateinit var listener: OnItemClickListener
        private val title = itemView.findViewById<TextView>(R.id.checkbox_view_holder_text)
        private val subtitle = itemView.findViewById<TextView>(R.id.checkbox_view_holder_subtitle)
        private val checkbox = itemView.findViewById<CheckBox>(R.id.checkbox_view_holder_checkbox)


        fun bind(title: String, number: String, checked: Boolean) {
            this.title.text = title
            this.subtitle.text = number
            this.checkbox.isChecked = checked
        }
    }

    class MembershipViewHolder : RecyclerView.ViewHolder {

        constructor(view: View, listener: OnItemClickListener) : super(view) {
            this.listener = listener

            // Like the contact holder, the click is forwarded with the position read when the
            // click happens.
            view.setOnClickListener { this.listener.onItemClick(adapterPosition) }
        }

        lateinit var listener: OnItemClickListener
        private val title = itemView.findViewById<TextView>(R.id.membership_view_holder_name)
        private val subtitle = itemView.findViewById<TextView>(R.id.membership_view_holder_subtitle)
        private val userAvatar = itemView.findViewById<UserAvatarView>(R.id.membership_view_holder_user_avatar)
        private val groupAvatar = itemView.findViewById<GroupAvatarView>(R.id.membership_view_holder_group_avatar)
        private val bottomLine = itemView.findViewById<View>(R.id.membership_view_holder_bottom_line)
        private val checkbox = itemView.findViewById<CheckBox>(R.id.membership_view_holder_checkbox)

        /**
         * Shows the chat's name, avatar, member count and check state. lastItem hides the bottom
         * divider.
         */
        fun bind(membership: ChannelItem, lastItem: Boolean, selected: Boolean) {
            // Stays 0 for direct chats, which leaves the subtitle empty.
            var membersCount = 0

            val channel = membership.channel

            // Channel types other than these two leave the title and avatars as the reused holder
            // last set them.
            when (channel) {
                is DirectChannel -> {
                    title.text = channel.user.shortName
                    userAvatar.load(channel.user)
                    userAvatar.visibility = View.VISIBLE
                    groupAvatar.visibility = View.GONE
                }

                is GroupChannel -> {
                    title.text = channel.name
                    groupAvatar.loadThumb(channel)
                    groupAvatar.visibility = View.VISIBLE
                    userAvatar.visibility = View.GONE
                    membersCount = channel.membersCount
                }
            }

            if (membersCount > 0) {
                // Group chats with at least one member show a pluralised member count. Otherwise
                // the subtitle is cleared.
                this.subtitle.text = App.sp(R.plurals.group_channel_n_members, membersCount)
            } else {
                this.subtitle.text = ""
            }

            this.bottomLine.visibility = (if (lastItem) View.GONE else View.VISIBLE)

            this.checkbox.isChecked = selected
        }
    }

    /**
     * The adapter reports selection changes, the five-chat limit, and app clicks forwarded from
     * the apps adapter through this interface.
     */
    interface Listener {
        fun onMaxMembershipSelected()
        fun onAppClick(app: String)
        fun onMoreAppsClick()
        fun onSelectedItemsChange(contacts: List<Contact>, memberships: List<ChannelItem>)
    }

}
