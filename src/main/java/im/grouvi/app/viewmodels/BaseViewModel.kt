package im.grouvi.app.viewmodels

import android.arch.lifecycle.ViewModel
import im.grouvi.app.AppSession
import im.grouvi.app.ui.SingleLiveEvent
import io.reactivex.disposables.CompositeDisposable
import rx.subscriptions.CompositeSubscription

open class BaseViewModel : ViewModel() {
    var inited = false
    val subscriptions = CompositeSubscription()
    val disposables = CompositeDisposable()

    /** Asks the screen to show the login sheet; the value is the sheet's title, if any. */
    val loginLiveEvent = SingleLiveEvent<Int>()

    /** Runs the action for a logged-in user; otherwise asks for login instead. */
    fun performInLoggedInState(action: () -> Unit) {
        if (AppSession.isLoggedIn()) action() else loginLiveEvent.call()
    }

    /** Called when the connection to the server is back; screens retry what failed. */
    open fun onConnectionRestored() {}

    override fun onCleared() {
        subscriptions.clear()
        disposables.clear()
        super.onCleared()
    }
}
