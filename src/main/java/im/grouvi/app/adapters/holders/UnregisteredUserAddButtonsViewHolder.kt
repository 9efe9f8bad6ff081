package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View

import im.grouvi.app.R

/** The first row of the unregistered users list: add a user by hand or from the address book. */
class UnregisteredUserAddButtonsViewHolder(itemView: View, addManually: () -> Unit, addFromAddressBook: () -> Unit) : RecyclerView.ViewHolder(itemView) {
    init {
        itemView.findViewById<View>(R.id.add_manually).setOnClickListener { addManually() }
        itemView.findViewById<View>(R.id.add_from_address_book).setOnClickListener { addFromAddressBook() }
    }

    /** With no users yet, a line says so. */
    fun bind(noUsers: Boolean) {
        itemView.findViewById<View>(R.id.no_users_text).visibility = if (noUsers) View.VISIBLE else View.GONE
    }

    companion object {
        const val layoutResourceId = R.layout.view_holder_unregistered_user_add_buttons
    }
}
