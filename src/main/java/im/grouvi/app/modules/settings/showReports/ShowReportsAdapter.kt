/*
 * Shows report items in a RecyclerView with a single row type, ReportViewHolder, and passes row
 * clicks to the Listener as adapter positions.
 */
package im.grouvi.app.modules.settings.showReports

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class ShowReportsAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onItemClick(position: Int)
    }

    /**
     * Assigning a new list does not notify the RecyclerView, so the caller must trigger a refresh
     * itself.
     */
    var items: List<ShowReportsModule.ReportItem> = listOf()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ReportViewHolder(inflater.inflate(ReportViewHolder.layoutResourceId, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates ReportViewHolder, so no other branch is needed.
        when (holder) {
            is ReportViewHolder -> holder.bindForManagement(items[position], { listener.onItemClick(it) })
        }
    }
}
