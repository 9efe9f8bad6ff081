/*
 * Shows a selectable contact list in a RecyclerView with up to two sections: app users already
 * matched to contacts, then plain contacts with checkboxes. getItemCount flattens both lists into
 * DataRow entries, each holding a view type plus either header text or an index into
 * existingContacts or contacts. View holders report taps through onItemClick with their adapter
 * position. For a contact row it toggles membership in checkedContacts, rebinds that row and sends
 * the listener a copy of the set. For an existing-contact row it forwards the user.
 * singleSelectMode only changes how contact rows are drawn at bind time.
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
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.User
import im.grouvi.app.listeners.OnItemClickListener
import im.grouvi.app.ui.activities.ExistingContact
import im.grouvi.app.ui.extensions.UserAvatarView

/**
 * showUsers only decides whether the existing-contacts section is added. With a null listener,
 * taps still toggle selection but nobody is told.
 */
class SelectContactsAdapter(
        var contacts: List<Contact>,
        var existingContacts: List<ExistingContact>,
        var showUsers: Boolean,
        var listener: Listener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnItemClickListener {
    /**
     * Receives a fresh set on every selection change, and the user behind a tapped
     * existing-contact row.
     */
    interface Listener {
        fun onSelectedContactsChange(contacts: Set<Contact>)
        fun onGrouviUserClick(user: User)
    }

    /**
     * Row type codes kept in DataRow.type and returned as view types. onCreateViewHolder treats
     * any code other than HEADER and GROUVI_USER as a contact row.
     */
    private val HEADER = 101
    private val GROUVI_USER = 102
    private val CONTACT = 103

    var singleSelectMode: Boolean = false
    val checkedContacts: MutableSet<Contact> = HashSet()
    /**
     * Flat row list filled by getItemCount. A DataRow carries header text or an index into
     * existingContacts or contacts, never the item itself.
     */
    val items: MutableList<DataRow> = ArrayList()

    override fun getItemCount(): Int {
        // Rows are built once, on the first count.
        if (items.size == 0) {
            // With showUsers true, 2 existing contacts and 3 contacts, the rows are: header, users
            // 0 and 1, header, contacts 0 to 2. That is seven rows, so position 4 maps to
            // contacts[0].
            if (showUsers && existingContacts.isNotEmpty()) {
                items.add(DataRow(HEADER, App.s(R.string.settings_invite_header_already_in_grouvi)))

                for (i in 0..(existingContacts.size - 1))
                    items.add(DataRow(GROUVI_USER, i))
            }

            // A section's header is added only when that section has entries, so an empty list
            // adds no header.
            if (contacts.isNotEmpty()) {
                items.add(DataRow(HEADER, App.s(R.string.settings_invite_header_contacts)))

                for (i in 0..(contacts.size - 1))
                    items.add(DataRow(CONTACT, i))
            }
        }

        return items.size
    }

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        // For GROUVI_USER rows, lastItem is true only for index existingContacts.size - 1, which
        // hides that row's bottom line.
        if (item.type == HEADER) {
            (holder as HeaderViewHolder).bind(item.text)
        } else if (item.type == GROUVI_USER) {
            (holder as GrouviUserViewHolder).bind(existingContacts[item.position], item.position == existingContacts.size - 1)
        } else if (item.type == CONTACT) {
            try {
                val contact = contacts[item.position]
                (holder as SelectContactViewHolder).bind(contact.name, contact.originalNumber, checkedContacts.contains(contact), singleSelectMode)
            } catch (ex: Exception) {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.header_view_holder, parent, false)
                HeaderViewHolder(v)
            }
            GROUVI_USER -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.grouvi_user_view_holder, parent, false)
                GrouviUserViewHolder(v, this)
            }
            else -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.checkbox_view_holder, parent, false)
                SelectContactViewHolder(v, this)
            }
        }
    }

    /**
     * View holders call this with their current adapter position. Header rows match neither branch
     * and do nothing.
     */
    override fun onItemClick(position: Int) {
        val item = items[position]

        if (item.type == CONTACT) {
            val contact = contacts[item.position]

            val selected = checkedContacts.contains(contact)

            // A second tap on the same contact removes it again.
            if (selected) checkedContacts.remove(contact)
            else checkedContacts.add(contact)

            // Rebinds only this row, so its checkbox reflects the new membership.
            notifyItemChanged(position)

            // toSet gives the listener a separate snapshot, so later toggles don't change a set it
            // kept.
            listener?.onSelectedContactsChange(checkedContacts.toSet())
        } else if (item.type == GROUVI_USER) {
            listener?.onGrouviUserClick(existingContacts[item.position].user)
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.header_view_holder_title)

        fun bind(title: String) {
            this.title.text = title
        }
    }

    class SelectContactViewHolder(view: View, var listener: OnItemClickListener)
        : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.checkbox_view_holder_text)
        val subtitle: TextView = view.findViewById(R.id.checkbox_view_holder_subtitle)
        val checkbox: CheckBox = view.findViewById(R.id.checkbox_view_holder_checkbox)

        init {
            // adapterPosition is read at click time, so the index matches the row's current place
            // rather than where it was bound.
            view.setOnClickListener { listener.onItemClick(adapterPosition) }
        }

        fun bind(title: String, number: String, checked: Boolean, singleSelectMode: Boolean) {
            this.title.text = title
            subtitle.text = number
            checkbox.isChecked = checked
            // In single-select mode the checkbox is hidden, yet tapping still toggles the contact
            // in checkedContacts.
            checkbox.visibility = if (singleSelectMode) View.GONE else View.VISIBLE
        }
    }

    class GrouviUserViewHolder(view: View, var listener: OnItemClickListener)
        : RecyclerView.ViewHolder(view) {
        val username: TextView = view.findViewById(R.id.grouvi_user_view_holder_name)
        val contactName: TextView = view.findViewById(R.id.grouvi_user_view_holder_contact_name)
        val subtitle: TextView = view.findViewById(R.id.grouvi_user_view_holder_subtitle)
        val avatar: UserAvatarView = view.findViewById(R.id.grouvi_user_view_holder_avatar)
        val bottomLine: View = view.findViewById(R.id.grouvi_user_view_holder_bottom_line)

        init {
            view.setOnClickListener { listener.onItemClick(adapterPosition) }
        }

        fun bind(existingContact: ExistingContact, lastItem: Boolean) {
            username.text = existingContact.user.shortName
            contactName.text = "~ " + existingContact.contact.name
            subtitle.text = existingContact.contact.originalNumber
            avatar.load(existingContact.user)
            bottomLine.visibility = if (lastItem) View.GONE else View.VISIBLE
        }
    }
}
