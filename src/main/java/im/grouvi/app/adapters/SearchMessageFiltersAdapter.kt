/*
 * Shows the view model's filterItems as a list of rows that all share one view type. Each row
 * comes from a ChatFilterItemViewHolder whose tap callback calls viewModel.loadMessagesByFilter.
 * The item count is read from the view model on each call, so the adapter holds no copy of the
 * items.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChatFilterItemViewHolder
import im.grouvi.app.adapters.holders.ExploreItemViewHolder
import im.grouvi.app.viewmodels.SearchMessagesViewModel

class SearchMessageFiltersAdapter(private val viewModel: SearchMessagesViewModel)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val typeFilterItem = 0

    override fun getItemCount() = viewModel.filterItems.size

    override fun getItemViewType(position: Int) = typeFilterItem

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        // The lambda's `it` is the value the holder passes back on a tap.
        return with(ChatFilterItemViewHolder.Companion) {
            ChatFilterItemViewHolder(layoutInflater
                    .inflate(R.layout.view_holder_explore_item, parent, false)
            ) {
                viewModel.loadMessagesByFilter(it)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ExploreItemViewHolder)?.let {
            // A position at or beyond the current size is skipped, so the row keeps whatever it
            // showed before.
            if (position < viewModel.filterItems.size) {
                val item = viewModel.filterItems[position]
                it.bind(item)
            }
        }
    }
}
