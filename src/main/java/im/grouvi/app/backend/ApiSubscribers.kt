package im.grouvi.app.backend

import android.widget.Toast
import com.google.gson.JsonObject
import im.grouvi.app.App
import im.grouvi.app.R
import io.reactivex.observers.DisposableObserver
import rx.Subscriber
import java.io.IOException

/**
 * Sorts an error: the server's {"error": message} goes to known, a lost connection (IOException) to
 * offline, the rest to failure; a missing handler passes it on to failure.
 */
internal fun sortError(e: Throwable, known: ((String) -> Unit)?, offline: (() -> Unit)?,
                       body: JsonObject? = ApiClient.errorOf(e), failure: () -> Unit) {
    App.loge("API error: $e")
    val message = body?.get("error")?.takeIf { it.isJsonPrimitive }?.asString
    if (message != null && known != null) known(message)
    else if (e is IOException && offline != null) offline() else failure()
}

/** onSuccess(result) for each value, onSuccess() at the end; a server message without an override of onKnownError counts as a failure. */
abstract class ApiSubscriberNew<T> : Subscriber<T>() {
    open fun onSuccess(result: T) {}
    open fun onSuccess() {}
    open fun onFailure() {}
    open fun onKnownError(message: String) = onFailure()
    open fun onFinish() {}
    override fun onNext(t: T) = onSuccess(t)
    override fun onCompleted() { onSuccess(); onFinish() }
    override fun onError(e: Throwable) { sortError(e, ::onKnownError, null) { onFailure() }; onFinish() }
}

/** Shows the server's error message to the user on failure. */
abstract class ApiAppSubscriber<T> : Subscriber<T>() {
    private var message: String? = null
    abstract fun onSuccess(result: T)
    open fun onFailure() { message?.let { Toast.makeText(App.context, it, Toast.LENGTH_LONG).show() } }
    override fun onNext(t: T) = onSuccess(t)
    override fun onCompleted() {}
    override fun onError(e: Throwable) = sortError(e, { message = it; onFailure() }, null) { onFailure() }
}

abstract class ViewModelApiSubscriber<T> : Subscriber<T>() {
    abstract fun onSuccess(result: T)
    open fun onNoConnection() {}
    open fun onFinish() {}
    override fun onNext(t: T) = onSuccess(t)
    override fun onCompleted() = onFinish()
    override fun onError(e: Throwable) { sortError(e, null, ::onNoConnection) {}; onFinish() }
}

/** RxJava 2 form: a lost connection comes as onKnownError(R.string.no_internet_connection). */
abstract class ApiSubscriberNewRx2<T : Any> : DisposableObserver<T>() {
    abstract fun onSuccess(result: T)
    open fun onKnownError(message: Int) {}
    open fun onFinish() {}
    override fun onNext(t: T) = onSuccess(t)
    override fun onComplete() = onFinish()
    override fun onError(e: Throwable) { sortError(e, null, { onKnownError(R.string.no_internet_connection) }) {}; onFinish() }
}

/** Progress values of a download, then onSuccess or an error, then onFinish. */
abstract class DownloadSubscriber<T> : Subscriber<T>() {
    abstract fun onProgress(progress: T)
    abstract fun onSuccess()
    abstract fun onFailure()
    abstract fun onNoConnection()
    abstract fun onFinish()
    override fun onNext(t: T) = onProgress(t)
    override fun onCompleted() { onSuccess(); onFinish() }
    override fun onError(e: Throwable) { sortError(e, null, ::onNoConnection) { onFailure() }; onFinish() }
}

/** Takes the values only (onNext); the end and errors pass quietly. */
abstract class ActionSubscriber<T> : Subscriber<T>() {
    override fun onCompleted() {}
    override fun onError(e: Throwable) { App.loge("$e") }
}
