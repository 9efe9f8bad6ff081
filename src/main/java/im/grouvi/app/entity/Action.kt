package im.grouvi.app.entity

import im.grouvi.app.App
import im.grouvi.app.R

/** An action of a menu, with its icon and text. */
enum class Action(val iconResId: Int, private val textResId: Int) {
    SavePost(android.R.drawable.ic_menu_save, R.string.entity_action_save_post),
    SharePost(android.R.drawable.ic_menu_share, R.string.entity_action_share_post),
    ForwardPost(android.R.drawable.ic_menu_send, R.string.entity_action_forward_post);

    val text: String get() = App.s(textResId)
}
