/*
 * Shows the chosen channel memberships and address-book contacts as one horizontal list of avatars
 * with titles, and reports a tap on an avatar back as a delete request. Memberships fill the first
 * positions and contacts follow, so binding and click handling both split an adapter position the
 * same way against the membership count. Each row uses one inflated layout whose holder toggles
 * between a user avatar, a group avatar and a plain contact image, and forwards clicks to the
 * adapter through OnItemClickListener, which then calls the outer Listener.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.listeners.OnItemClickListener
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.UserAvatarView

class SelectedContactsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnItemClickListener {

    /**
     * Both lists are plain vars, so assigning a new list does not refresh the view by itself; the
     * adapter has to be notified of the change as well.
     */
    var selectedContacts: List<Contact> = ArrayList()
    var selectedMemberships: List<ChannelItem> = ArrayList()
    var listener: Listener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.selected_contact_view_holder, parent, false)

        return CircleContactViewHolder(view, this)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Memberships occupy positions 0 until selectedMemberships.size and contacts come after
        // them, so with 2 memberships and 3 contacts, position 3 binds selectedContacts[1].
        if (position < selectedMemberships.size) {
            val item = selectedMemberships[position]
            (holder as CircleContactViewHolder).bind(item)
        } else {
            val contact = selectedContacts[position - selectedMemberships.size]
            (holder as CircleContactViewHolder).bind(contact)
        }
    }


    override fun getItemCount(): Int = selectedContacts.size + selectedMemberships.size


    /**
     * Uses the same position split as onBindViewHolder, so the delete callback receives exactly
     * the item that was drawn at that position.
     */
    override fun onItemClick(position: Int) {
        if (position < selectedMemberships.size) {
            val item = selectedMemberships[position]
            listener?.onSelectedMembershipDelete(item)
        } else {
            val contact = selectedContacts[position - selectedMemberships.size]
            listener?.onSelectedContactDelete(contact)
        }
    }


    interface Listener {
        fun onSelectedMembershipDelete(channelItem: ChannelItem)
        fun onSelectedContactDelete(contact: Contact)
    }


    /**
     * Only the image container reacts to taps, and it reports the holder's current adapter
     * position rather than the position it had when it was bound.
     */
    class CircleContactViewHolder(view: View, val listener: OnItemClickListener): RecyclerView.ViewHolder(view) {

        private val userAvatarView: UserAvatarView = view.findViewById(R.id.selected_user_avatar_image)
        private val groupAvatarView: GroupAvatarView = view.findViewById(R.id.selected_group_avatar_image)
        private val contactImageView: ImageView = view.findViewById(R.id.selected_contact_image)
        private val titleView: TextView = view.findViewById(R.id.selected_contact_item_title)
        private val userImageContainer: View = view.findViewById(R.id.selected_user_image_container)


        init {
            userImageContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    // A holder that is being removed or is not yet laid out reports NO_POSITION,
                    // and passing that on would index the lists with an invalid position.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onItemClick(adapterPosition)
                    }
                }
            })
        }


        fun bind(membership: ChannelItem) {
            // Holders are recycled, so the contact image left visible by an earlier contact bind
            // is hidden before the channel avatar is shown.
            contactImageView.visibility = View.GONE

            val channel: Channel = membership.channel
            // A channel that is neither direct nor group leaves both avatar visibilities as the
            // previous bind left them.
            when (channel) {
                is DirectChannel -> {
                    groupAvatarView.visibility = View.GONE
                    userAvatarView.visibility = View.VISIBLE
                    userAvatarView.load(channel.user)
                }
                is GroupChannel -> {
                    userAvatarView.visibility = View.GONE
                    groupAvatarView.visibility = View.VISIBLE
                    groupAvatarView.loadThumb(channel)
                }
            }
            titleView.text = channel.displayTitle
        }


        /**
         * Contacts get only the static image and their name; both avatar views are hidden because
         * a recycled holder may have shown one of them.
         */
        fun bind(contact: Contact) {
            userAvatarView.visibility = View.GONE
            groupAvatarView.visibility = View.GONE
            contactImageView.visibility = View.VISIBLE
            titleView.text = contact.name
        }
    }
}
