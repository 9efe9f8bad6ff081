/*
 * RecyclerView adapter showing author rows and, while showLoadingSpinner is true, one loading row
 * after the last author. Row and edit clicks are passed to the Listener by position, and binding a
 * row near the end calls onBottomReached to request the next page. items and showLoadingSpinner
 * are public and mutable; the adapter does not notify itself, so callers changing them must notify
 * it.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.modules.settings.manageArticleAuthors.ArticleAuthorsModule.AuthorItem

/**
 * The adapter managing a list of article authors.
 */
class ArticleAuthorsAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onItemClick(position: Int)
        fun onEditClick(position: Int)
        fun onBottomReached()
    }

    private val VIEW_TYPE_AUTHOR = 0

    private val VIEW_TYPE_LOADING = 1

    var items: MutableList<AuthorItem> = mutableListOf()

    var showLoadingSpinner = true

    override fun getItemCount(): Int {
        // For example, 10 authors with the spinner shown give 11 rows, and 10 without it.
        return items.size + if (showLoadingSpinner) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        // Position items.size exists only when the spinner is shown; with 10 authors, position 10
        // is the loading row and 0 to 9 are authors.
        return if (position == items.size) {
            VIEW_TYPE_LOADING
        }  else {
            VIEW_TYPE_AUTHOR
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_LOADING -> {
                val view = inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false)
                LoadingProgressbarViewHolder(view)
            }

            else -> {
                val view = inflater.inflate(ArticleAuthorViewHolder.layoutResourceId, parent, false)
                ArticleAuthorViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LoadingProgressbarViewHolder -> holder.bind(true)
            is ArticleAuthorViewHolder -> {
                holder.bindForManagement(items[position], { pos -> listener.onItemClick(pos) },
                        { pos -> listener.onEditClick(pos) })
                // With 20 authors and the spinner, itemCount is 21, so binding positions 16 to 19
                // fires; without it, 15 to 19 do. Each bind in that range fires again, so the
                // listener may get several calls for the same page.
                if (position >= itemCount - 5) {
                    listener.onBottomReached()
                }
            }
        }
    }
}
