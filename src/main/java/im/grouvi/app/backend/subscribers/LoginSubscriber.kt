package im.grouvi.app.backend.subscribers

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.sortError
import rx.Subscriber

/**
 * The end of a login (LoginHelper.getLoginObservable). A login sent with skip_create_user for a
 * phone or email that has no user yet gets onUserNotExists, so the screen can ask for a name.
 */
abstract class LoginSubscriber : Subscriber<Unit>() {
    abstract fun onSuccess()
    abstract fun onFailure()
    open fun onKnownError(message: String) = onFailure()
    open fun onUserNotExists() = onFailure()
    override fun onNext(t: Unit) {}
    override fun onCompleted() = onSuccess()
    override fun onError(e: Throwable) {
        val body = ApiClient.errorOf(e)
        if (body?.get("user_exists")?.asBoolean == false) onUserNotExists() else sortError(e, ::onKnownError, null, body) { onFailure() }
    }
}
