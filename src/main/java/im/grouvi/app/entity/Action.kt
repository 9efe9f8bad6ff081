/*
 * Lists the fixed menu actions; each constant pairs a platform drawable with an app string
 * resource. Only the icon id is public, so callers get the label through text and never through
 * the raw string id.
 */
package im.grouvi.app.entity

import im.grouvi.app.App
import im.grouvi.app.R

/** An action of a menu, with its icon and text. */
enum class Action(val iconResId: Int, private val textResId: Int) {
    SavePost(android.R.drawable.ic_menu_save, R.string.entity_action_save_post),
    SharePost(android.R.drawable.ic_menu_share, R.string.entity_action_share_post),
    ForwardPost(android.R.drawable.ic_menu_send, R.string.entity_action_forward_post),
    Mute(android.R.drawable.ic_lock_silent_mode, R.string.channel_items_action_mute),
    Unmute(android.R.drawable.ic_lock_silent_mode_off, R.string.channel_items_action_unmute),
    Pin(android.R.drawable.ic_menu_upload, R.string.channel_items_action_pin),
    Unpin(android.R.drawable.ic_menu_revert, R.string.channel_items_action_unpin),
    LeaveGroup(android.R.drawable.ic_menu_close_clear_cancel, R.string.channel_items_action_leave_group),
    DeleteChat(android.R.drawable.ic_menu_delete, R.string.channel_items_action_delete_chat);

    /**
     * Looked up through App.s on each read; the constant keeps only the resource id, never the
     * string.
     */
    val text: String get() = App.s(textResId)
}
