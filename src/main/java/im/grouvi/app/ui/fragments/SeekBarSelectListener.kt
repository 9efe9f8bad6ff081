package im.grouvi.app.ui.fragments

import im.grouvi.app.entity.SeekBarMenuItem

// Passes a seek bar value to the select callback of the menu item at the given position.
internal class SeekBarSelectListener(private val fragment: PostBottomContextMenuFragment): (Int, Float) -> Unit {
    override
    /**
     * Items at that position that are not SeekBarMenuItem are ignored.
     */
    fun invoke(position: Int, progress: Float) {
        (fragment.items[position] as? SeekBarMenuItem)?.onSelect?.invoke(progress)
    }
}
