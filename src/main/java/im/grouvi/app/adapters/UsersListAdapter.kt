/*
 * Feeds a RecyclerView with a paged list of users plus one footer row while loading is unfinished.
 * The footer shows either an info text or a spinner. Clicks go to the view model, and binding rows
 * near the end requests the next page.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.viewmodels.UsersListViewModel

class UsersListAdapter(private val viewModel: UsersListViewModel)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeUser = 0
    private val typeInfo = 1
    private val typeProgress = 2

    /**
     * The footer exists only while allLoaded is false, so footer text that is set after everything
     * has loaded is never shown.
     */
    override fun getItemCount() =
            viewModel.users.size + (if (!viewModel.allLoaded) 1 else 0)

    override fun getItemViewType(position: Int) =
            when {
                position < viewModel.users.count() -> typeUser
                viewModel.footerText != null -> typeInfo
                else -> typeProgress
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == typeUser) {
            val view = inflater.inflate(R.layout.view_holder_user, parent, false)
            UserViewHolder(view)
        } else if (viewType == typeInfo) {
            val view = inflater.inflate(SearchInfoViewHolder.layoutResourceId, parent, false)
            SearchInfoViewHolder(view)
        } else {
            val view = inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false)
            LoadingProgressbarViewHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is UserViewHolder) {
            val user = viewModel.users[position]
            viewHolder.bindForDisplay(user) { viewModel.onUserClick(it) }
        } else if (viewHolder is SearchInfoViewHolder) {
            viewModel.footerText?.let {
                viewHolder.bind(it)
            }
        }

        // Load more
        if (position >= itemCount - 7) {
            viewModel.loadMore()
        }
    }
}
