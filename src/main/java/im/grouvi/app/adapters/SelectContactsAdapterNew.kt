/*
 * Lists contacts for selection while SelectContactsViewModel holds the checked set, the
 * single-select flag, the footer text and click handling. The adapter only maps positions to
 * contacts and reads view-model state when binding. When contacts is empty it shows a single row:
 * an info row if the view model has footer text, otherwise a progress bar. Contact taps pass the
 * adapter position to viewModel.onContactClicked.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.entity.Contact
import im.grouvi.app.viewmodels.SelectContactsViewModel

class SelectContactsAdapterNew(
        private var viewModel: SelectContactsViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * typeInfo and typeProgress occur only for the lone row shown when contacts is empty.
     */
    private val typeContact = 1
    private val typeInfo = 2
    private val typeProgress = 3

    /**
     * Replaced from outside; nothing in this adapter notifies the RecyclerView when it changes.
     */
    var contacts: List<Contact> = ArrayList()

    /**
     * An empty list still yields one row for the footer. Zero contacts gives a count of 1; five
     * contacts gives 5, with no footer.
     */
    override fun getItemCount(): Int = if (contacts.isEmpty()) 1 else contacts.size

    override fun getItemViewType(position: Int): Int {
        return when {
            // With an empty list, position 0 fails this test, so the footer text decides: non-null
            // shows the info row, null shows the progress bar.
            position < contacts.size -> typeContact
            viewModel.getFooterText() != null -> typeInfo
            else -> typeProgress
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            typeContact -> {
                val v = layoutInflater.inflate(R.layout.checkbox_view_holder, parent, false)
                // The lambda gets the adapter position, which indexes contacts directly because
                // contact rows start at 0.
                SelectContactViewHolder(v) {
                    viewModel.onContactClicked(it)
                }
            }
            typeInfo -> {
                val v = layoutInflater.inflate(
                        SearchInfoViewHolder.layoutResourceId, parent, false)
                SearchInfoViewHolder(v)
            }
            else -> {
                val v = layoutInflater.inflate(
                        LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false)
                LoadingProgressbarViewHolder(v)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SelectContactViewHolder) {
            val contact = contacts[position]
            holder.bind(contact.name, contact.originalNumber,
                    viewModel.checkedContacts.contains(contact),
                    viewModel.singleSelectMode)
        } else if (holder is SearchInfoViewHolder) {
            // Footer text is read again at bind time. If it has become null, the holder keeps
            // whatever text it showed before.
            viewModel.getFooterText()?.let {
                holder.bind(it)
            }
        }
    }

    class SelectContactViewHolder(view: View, private val onClick: ((Int) -> Unit)? = null)
        : RecyclerView.ViewHolder(view) {
        /**
         * These views are looked up as nullable and bind uses safe calls, so a layout lacking one
         * of these ids just skips that view.
         */
        val title: TextView? = view.findViewById(R.id.checkbox_view_holder_text)
        val subtitle: TextView? = view.findViewById(R.id.checkbox_view_holder_subtitle)
        val checkbox: CheckBox? = view.findViewById(R.id.checkbox_view_holder_checkbox)

        init {
            view.setOnClickListener {
                // Clicks during removal or before layout report NO_POSITION and are ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onClick?.invoke(adapterPosition)
                }
            }
        }

        fun bind(title: String, number: String, checked: Boolean, singleSelectMode: Boolean) {
            this.title?.text = title
            subtitle?.text = number
            checkbox?.isChecked = checked
            checkbox?.visibility = if (singleSelectMode) View.GONE else View.VISIBLE
        }
    }
}
