/*
 * Lists the view model's users for management, with a trailing progress row until all users are
 * loaded. Each user row reads its selected and in-progress state from the view model's id sets.
 * Taps are sent back to the view model to open or toggle that user.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.viewmodels.ManageAppContactsViewModel

class ManageAppContactsAdapter(private val viewModel: ManageAppContactsViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val typeUser = 0
    private val typeProgress = 1

    override fun getItemCount(): Int {
        // One extra row holds the progress indicator until allLoaded is true.
        return viewModel.users.size + if (viewModel.allLoaded) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Any position at or past the user count is the progress row.
            position < viewModel.users.size -> typeUser
            else -> typeProgress
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            typeUser -> UserViewHolder(inflater.inflate(UserViewHolder.layoutResourceId, parent, false))
            else -> LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Progress rows get no binding; only user rows are bound.
        when (viewHolder) {
            is UserViewHolder -> {
                val user = viewModel.users[position]
                viewHolder.bindForManagement(
                        user = user,
                        searchText = viewModel.query,
                        selected = viewModel.selectedUserIds.contains(user.id),
                        inProgress = viewModel.processingUserIds.contains(user.id),
                        onClick = { viewModel.openUser(it) },
                        onSecondaryClick = { viewModel.toggleUser(it) }
                )
            }
        }
    }

}
