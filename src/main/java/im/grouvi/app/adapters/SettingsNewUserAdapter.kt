/*
 * Lists users from SettingsAddUserViewModel with pagination and up to two extra rows. When there
 * is no search query, an add-buttons row sits at position 0. While not everything is loaded, a
 * progress row sits at the end. getTopOffset converts between adapter positions and user indexes.
 * Binding a row near the end asks the view model for more users.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UnregisteredUserAddButtonsViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.entity.User
import im.grouvi.app.viewmodels.SettingsAddUserViewModel

class SettingsNewUserAdapter(private val viewModel: SettingsAddUserViewModel): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val typeAddButtons = 0
    private val typeUser = 1
    private val typeProgress = 2


    override fun getItemCount(): Int {
        // Example: with no query, 5 users and more still to load, the count is 5 + 1 + 1 = 7.
        return viewModel.getUsers().size + getTopOffset() + if (!viewModel.getAllLoaded()) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        // The add-buttons row exists only while query is null, which is the same condition under
        // which getTopOffset returns 1.
        return if (position == 0 && viewModel.query == null) {
            typeAddButtons
        } else if (position < viewModel.getUsers().size + getTopOffset()) {
            typeUser
        } else {
            typeProgress
        }
    }

    private fun getTopOffset(): Int {
        return if (viewModel.query == null) 1 else 0
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == typeUser) {
            UserViewHolder(inflater.inflate(UserViewHolder.layoutResourceId, parent, false))

        } else if (viewType == typeAddButtons) {
            UnregisteredUserAddButtonsViewHolder(
                inflater.inflate(UnregisteredUserAddButtonsViewHolder.layoutResourceId, parent, false),
                { viewModel.addManuallyClicked() },
                { viewModel.addFromAddressBookClicked() }
            )
        } else {
            LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is UserViewHolder) {
            // Subtracts the add-buttons row, so with no query position 1 shows the first user.
            val item: User = viewModel.getUsers()[position - getTopOffset()]
            viewHolder.bindWithEditIcon(item, viewModel.query, { user -> viewModel.openUser(user)}, { user -> viewModel.editUser(user) })
        } else if (viewHolder is UnregisteredUserAddButtonsViewHolder){
            viewHolder.bind(viewModel.getUsers().isEmpty())
        }

        // Any bind within the last two positions (the progress row or the last user) calls
        // loadMore, and it does so on every such bind.
        if (position >= itemCount - 2) {
            viewModel.loadMore()
        }
    }

}
