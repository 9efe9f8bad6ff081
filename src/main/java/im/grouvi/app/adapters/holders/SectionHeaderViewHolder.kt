/*
 * Shows a section title from a string resource; the layout's root must be a TextView, or bindView
 * throws ClassCastException.
 */
package im.grouvi.app.adapters.holders

import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R

/** The title over a section of a list. */
class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindView(@StringRes title: Int) = (itemView as TextView).setText(title)

    companion object {
        const val layoutResourceId = R.layout.view_holder_section_header
    }
}
