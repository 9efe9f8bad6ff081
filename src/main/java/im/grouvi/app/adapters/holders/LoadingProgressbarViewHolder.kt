package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View

import im.grouvi.app.R

/** The spinner row that paged lists show below their items while more may come. */
class LoadingProgressbarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val progressBar: View = itemView.findViewById(R.id.progress_bar)

    fun bind(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        // Callers use both forms: the field and the getter.
        @JvmField val layoutResourceId = R.layout.view_holder_loading_progressbar

        @JvmStatic fun getLayoutResourceId() = layoutResourceId
    }
}
