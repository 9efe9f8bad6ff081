/*
 * Holds one toolbar setup, built once through the Builder, and applies it to a fragment's inflated
 * view. It finds the toolbar and puts the title either on the toolbar or on a separate text view.
 * It also replaces the toolbar's menu with a freshly inflated one and attaches click listeners to
 * the listed items.
 */
package im.grouvi.app.ui.extensions

import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView

/**
 * How a tab sets up the toolbar in its own layout: which toolbar, its title and its menu.
 */
class FragmentToolbar private constructor(
    private val id: Int, private val titleId: Int, private val title: Int, private val menu: Int,
    private val menuItems: List<Int>, private val menuClicks: List<MenuItem.OnMenuItemClickListener>
) {
    fun applyTo(view: View) {
        // A view without this toolbar is left as it is.
        val toolbar = view.findViewById<Toolbar>(id) ?: return
        if (title != 0) {
            // A nonzero titleId puts the title in that text view instead of the toolbar's own
            // title.
            if (titleId != 0) view.findViewById<TextView>(titleId).setText(title) else toolbar.setTitle(title)
        }
        if (menu != 0) {
            // Clearing first keeps a second applyTo from adding the menu's items twice.
            toolbar.menu.clear()
            toolbar.inflateMenu(menu)
            // menuClicks must be at least as long as menuItems, or the index lookup throws; item
            // ids that are not in the menu are skipped.
            menuItems.forEachIndexed { index, itemId -> toolbar.menu.findItem(itemId)?.setOnMenuItemClickListener(menuClicks[index]) }
        }
    }

    class Builder {
        private var id = 0
        private var titleId = 0
        private var title = 0
        private var menu = 0
        private var menuItems: List<Int> = emptyList()
        private var menuClicks: List<MenuItem.OnMenuItemClickListener> = emptyList()

        fun withId(id: Int) = apply { this.id = id }
        fun withTitleId(titleId: Int) = apply { this.titleId = titleId }
        fun withTitle(title: Int) = apply { this.title = title }
        fun withMenu(menu: Int) = apply { this.menu = menu }

        /** The listeners go with the item ids at the same positions. */
        fun withMenuItems(menuItems: List<Int>, menuClicks: List<MenuItem.OnMenuItemClickListener>) = apply {
            this.menuItems = menuItems
            this.menuClicks = menuClicks
        }

        fun build() = FragmentToolbar(id, titleId, title, menu, menuItems, menuClicks)
    }
}
