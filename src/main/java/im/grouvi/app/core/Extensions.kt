package im.grouvi.app.core

import android.os.SystemClock
import android.view.View
import im.grouvi.app.GsonFactory
import im.grouvi.app.backend.ApiSubscriberNewRx2
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/** Runs the work on the io scheduler and delivers on the main thread. */
fun <T> Observable<T>.async(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> subscribeAsync(observable: Observable<T>, subscriber: Subscriber<T>): Subscription = observable.async().subscribe(subscriber)

@JvmName("subscribeAsyncWith")
fun <T> Observable<T>.subscribeAsync(subscriber: Subscriber<T>): Subscription = async().subscribe(subscriber)

/** Subscribes for the values alone, kept in the given subscriptions; errors are logged. */
fun <T> Observable<T>.subscribeAsync(subscriptions: CompositeSubscription, onNext: (T) -> Unit): Subscription =
    async().subscribe({ onNext(it) }, { LogHelper.e(it) }).also { subscriptions.add(it) }

/**
 * Runs the work on the io scheduler: each value goes to onSuccessCallback on the main thread, the end to
 * doOnSuccessCallback, an error (logged) to onFailureCallback; disposing disposables stops it.
 */
fun <T> subscribeAsync(source: Observable<T>, disposables: CompositeDisposable? = null, onSuccessCallback: ((T) -> Unit)? = null,
                       onFailureCallback: ((Throwable) -> Unit)? = null, doOnSuccessCallback: (() -> Unit)? = null) {
    val subscription = source.async().subscribe({ onSuccessCallback?.invoke(it) },
        { LogHelper.e(it); onFailureCallback?.invoke(it) }, { doOnSuccessCallback?.invoke() })
    disposables?.add(Disposables.fromAction { subscription.unsubscribe() })
}

/** Runs the work in the background for its side effects; errors are logged. */
fun subscribeInBackground(observable: Observable<*>): Subscription =
    observable.subscribeOn(Schedulers.io()).subscribe({}, { LogHelper.e(it) })

fun Any.toJsonString(type: java.lang.reflect.Type? = null): String = if (type == null) GsonFactory.gson.toJson(this) else GsonFactory.gson.toJson(this, type)

/** A click listener that lets one tap through per half second, so a double tap acts once. */
fun View.setOnSingleClickListener(onClick: (View) -> Unit) {
    var last = -500L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= 500) {
            last = now
            onClick(it)
        }
    }
}

/** The same, for a listener object. */
fun View.setOnSingleClickListener(listener: View.OnClickListener) = setOnSingleClickListener { listener.onClick(it) }

/** RxJava 2: runs the work on the io scheduler, delivers on the main thread, kept in the given disposables. */
fun <T> Flowable<T>.subscribeAsync(disposables: CompositeDisposable, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe({ onSuccess(it) }, { onError(it) }).also { disposables.add(it) }

fun Completable.subscribeAsync(disposables: CompositeDisposable, onComplete: () -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe({ onComplete() }, { onError(it) }).also { disposables.add(it) }

/** RxJava 2: the request on the io scheduler, its results to the subscriber on the main thread. */
fun <T : Any> io.reactivex.Observable<T>.subscribeAsync(subscriber: ApiSubscriberNewRx2<T>): Disposable =
    subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribeWith(subscriber)

fun <T : Any> io.reactivex.Observable<T>.subscribeAsync(disposables: CompositeDisposable, subscriber: ApiSubscriberNewRx2<T>): Disposable =
    subscribeAsync(subscriber).also { disposables.add(it) }
