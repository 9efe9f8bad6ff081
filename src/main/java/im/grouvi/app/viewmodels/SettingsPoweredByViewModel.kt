/*
 * Offers one action, openDirectChat, which emits a user id for the view to open a chat, wrapped in
 * performInLoggedInState.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.ui.SingleLiveEvent

open class SettingsPoweredByViewModel : BaseViewModel() {
    val openDirectChatLiveEvent = SingleLiveEvent<Long>()

    fun init() {
        if (inited) return
        inited = true
    }

    fun openDirectChat(userId: Long) {
        performInLoggedInState {
            openDirectChatLiveEvent.value = userId
        }
    }
}
