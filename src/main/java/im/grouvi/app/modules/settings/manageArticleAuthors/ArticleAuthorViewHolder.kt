/*
 * Binds one article author item to a list row: the title and avatar come from the item, the row
 * gets a click listener, and an edit button appears only for editable items. Both listeners report
 * adapterPosition at click time instead of a position captured at bind time, so they stay correct
 * after items move. They do nothing while the holder has no position.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.modules.settings.manageArticleAuthors.ArticleAuthorsModule.AuthorItem
import im.grouvi.app.ui.extensions.UserAvatarView

/**
 * A reusable view holder for an article author - manages the view with the data item.
 */
class ArticleAuthorViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val itemWrapper: View = itemView.findViewById(R.id.item_wrapper)
    private val titleTextView: TextView = itemView.findViewById(R.id.title)
    private val avatarImageView: UserAvatarView = itemView.findViewById(R.id.avatar)
    private val editButton: ImageView = itemView.findViewById(R.id.menu_button)


    /**
     * Binds the item and decide layout - binds listeners.
     */
    fun bindForManagement(authorItem: AuthorItem,
                          onClick: ((position: Int) -> Unit)? = null,
                          onEditClick: ((position: Int) -> Unit)? = null) {

        titleTextView.text = authorItem.fullName
        // The avatar colour is derived from the author id, so the same author keeps the same
        // colour across rebinds.
        avatarImageView.loadItem(authorItem.avatarThumb, authorItem.fullName, ColorHelper.colorForId(authorItem.id))

        // The listener is replaced on every bind, so a recycled row never reports for its previous
        // item.
        itemWrapper.setOnClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) { onClick?.invoke(adapterPosition) }
        }

        if (authorItem.editable) {
            editButton.visibility = View.VISIBLE
            editButton.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) { onEditClick?.invoke(adapterPosition) }
            }
        } else {
            // For non-editable items the button is only hidden; a listener from an earlier bind
            // stays attached but cannot be clicked.
            editButton.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Used by the adapter to inflate this row type.
         */
        const val layoutResourceId = R.layout.view_holder_article_author_item
    }
}
