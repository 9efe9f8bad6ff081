/*
 * Turns settings-screen clicks into one-shot events for the view, wrapping most of them in
 * performInLoggedInState from the base class. Once init has run, it also forwards user updates
 * from AppSession and soft-update notices from SoftUpdateManager. Those subscriptions go into the
 * shared subscriptions container.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.AppSession
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.SoftUpdateManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.Privacy
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

class SettingsViewModel : BaseViewModel() {
    val softUpdateLiveEvent = SingleLiveEvent<Unit>()
    val openWalletLiveEvent = SingleLiveEvent<Unit>()
    val userUpdatedLiveEvent = SingleLiveEvent<User>()
    val openSavesChannel = SingleLiveEvent<Channel>()
    val openPrivacyLiveEvent = SingleLiveEvent<Unit>()
    val openSecurityLiveEvent = SingleLiveEvent<Unit>()
    val openNotificationsLiveEvent = SingleLiveEvent<Unit>()

    fun init() {
        // The inited guard means a second init call adds no duplicate subscriptions to the same
        // subjects.
        if (inited) {
            return
        }
        inited = true

        // The lambda takes User?, so any null the session publishes also reaches observers of
        // userUpdatedLiveEvent.
        AppSession.userPublishSubject.subscribeAsync(subscriptions) { t: User? ->
            userUpdatedLiveEvent.value = t
        }

        SoftUpdateManager.updateSubject
                .subscribeAsync(subscriptions) {
                    softUpdateLiveEvent.call()
                }
    }

    fun onNotificationsItemClick() {
        performInLoggedInState {
            openNotificationsLiveEvent.call()
        }
    }

    fun onLoginButtonClick() {
        loginLiveEvent.call()
    }

    fun onWalletItemClick() {
        performInLoggedInState {
            openWalletLiveEvent.call()
        }
    }

    fun onMySavesClick() {
        performInLoggedInState {
            // The personal channel is looked up asynchronously, and openSavesChannel receives
            // whatever arrives, null included.
            ChannelsManager.getByPrivacy(Privacy.PERSONAL)
                    .subscribeAsync(subscriptions) { channel: Channel? ->
                        openSavesChannel.value = channel
                    }
        }


    }

    fun onPrivacyItemClick() {
        performInLoggedInState {
            openPrivacyLiveEvent.call()
        }
    }

    fun onSecurityItemClick() {
        performInLoggedInState {
            openSecurityLiveEvent.call()
        }
    }

}
