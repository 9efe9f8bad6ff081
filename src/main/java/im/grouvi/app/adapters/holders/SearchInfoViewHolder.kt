package im.grouvi.app.adapters.holders

import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R

/** A footer row with a line of information, e.g. "nothing found". */
class SearchInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(@StringRes text: Int) = (itemView as TextView).setText(text)

    companion object {
        const val layoutResourceId = R.layout.view_holder_search_info
    }
}
