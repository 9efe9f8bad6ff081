/*
 * Feeds a RecyclerView with search results: joined direct channel items first, then matching
 * users, then one footer row that is either an info text or a loading spinner. Positions are
 * mapped onto the view model's two lists by offsetting with the channel count. Binding near the
 * end asks the view model for more. The sticky-header interface puts one section header over every
 * row after the channel items.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelItemViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.adapters.holders.SectionHeaderViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.viewmodels.UserExploreViewModel

class UserSearchAdapter(private val viewModel: UserExploreViewModel)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyRecyclerHeadersAdapter<SectionHeaderViewHolder> {

    private var typeChannelItem = 0
    private val typeUser = 1
    private val typeInfo = 2
    private val typeProgress = 3

    /**
     * The footer row is dropped only when search has fully loaded and there is no footer text. For
     * example, 3 channel items, 5 users and more results pending give 9 rows: positions 0–2 are
     * channels, 3–7 are users and 8 is the footer.
     */
    override fun getItemCount() =
            viewModel.filteredJoinedDirectItems.size + viewModel.users.size + (if (viewModel.searchAllLoaded && viewModel.footerText == null) 0 else 1)

    override fun getItemViewType(position: Int) =
            when {
                position < viewModel.filteredJoinedDirectItems.count() -> typeChannelItem
                position < (viewModel.filteredJoinedDirectItems.count() + viewModel.users.count()) -> typeUser
                // The footer shows the text whenever there is some, even while more results are
                // pending; otherwise it is a spinner.
                viewModel.footerText != null -> typeInfo
                else -> typeProgress
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == typeChannelItem) {
            val view = inflater.inflate(ChannelItemViewHolder.contentResourceId, parent, false)
            // The click callback receives the adapter position, which is also the index into
            // filteredJoinedDirectItems because channel rows come first.
            ChannelItemViewHolder(view, { viewModel.openItem(it) })
        } else if (viewType == typeUser) {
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
        if (viewHolder is ChannelItemViewHolder) {
            viewHolder.bind(viewModel.filteredJoinedDirectItems[position], false, viewModel.query)
        } else if (viewHolder is UserViewHolder) {
            // Users start after the channel rows, so the channel count is subtracted; with 3
            // channel items, position 3 is users[0].
            val user = viewModel.users[position - viewModel.filteredJoinedDirectItems.count()]
            viewHolder.bindForDisplay(user, viewModel.query, { viewModel.openUser(it) })
        } else if (viewHolder is SearchInfoViewHolder) {
            viewModel.footerText?.let {
                viewHolder.bind(it)
            }
        }

        // Load more
        if (position >= itemCount - 2) {
            viewModel.loadMore()
        }
    }

    /**
     * Channel rows get -1, a negative id that the sticky-headers library treats as having no
     * header. Every later row shares id 1, so one header spans both the users and the footer.
     */
    override fun getHeaderId(position: Int) = if (position >= viewModel.filteredJoinedDirectItems.count()) 1L else -1L

    override fun onCreateHeaderViewHolder(parent: ViewGroup): SectionHeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(SectionHeaderViewHolder.layoutResourceId, parent, false)
        return SectionHeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: SectionHeaderViewHolder, position: Int) {
        // The header text is fixed because only the section after the channel items has a header.
        holder.bindView(R.string.main_contacts_search_all_contacts)
    }
}
