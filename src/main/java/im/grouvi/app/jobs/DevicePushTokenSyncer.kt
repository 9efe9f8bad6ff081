/*
 * Sends the device's FCM push token to the backend through ApiClient. getObservable sends it once,
 * guarded by a flag in SettingsManager that updateObservable sets after a send completes, while
 * updatePushToken resends it unconditionally in the background and is triggered by
 * handleNonValidPushToken. Both paths read the token through fcmTokenObservable and turn a failed
 * fetch into an empty stream.
 */
package im.grouvi.app.jobs

import android.text.TextUtils
import com.google.firebase.iid.FirebaseInstanceId
import im.grouvi.app.App
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.database.SettingsManager
import im.grouvi.app.helpers.DeviceHelper
import rx.Observable
import rx.schedulers.Schedulers

object DevicePushTokenSyncer {
    private val INVALID_TOKEN = "1"

    /**
     * Emits false without any network call when the flag says the token was already sent;
     * otherwise it emits whatever updateObservable emits, which is nothing if the token fetch
     * fails.
     */
    fun getObservable(): Observable<Boolean> {
        return SettingsManager.isDevicePushTokenSent()
                .flatMap({ devicePushTokenSent ->
                    if (devicePushTokenSent) {
                        Observable.just(false)
                    } else {
                        DevicePushTokenSyncer.updateObservable
                    }
                })
    }

    /**
     * The flag is set only when the send completes, so a send error reaches the subscriber, leaves
     * the flag unset, and the next getObservable call tries again.
     */
    val updateObservable: Observable<Boolean>
        get() = fcmTokenObservable
                .onErrorResumeNext(Observable.empty<String>())
                .flatMap { s -> getObservable(s).doOnCompleted { SettingsManager.setDevicePushTokenSent(true) } }


    val fcmTokenObservable: Observable<String>
        get() = Observable.create<String> { subscriber ->
            try {
                val instanceID = FirebaseInstanceId.getInstance()
                val token = instanceID.token
                // The token is read synchronously on the subscribing thread; a null token makes
                // the !! throw, so it lands in the catch and the stream errors instead of emitting
                // null.
                App.logd("FCM Token: " + token!!)

                subscriber.onNext(token)
                subscriber.onCompleted()
            } catch (e: Exception) {
                App.loge("Failed to complete token refresh")
                subscriber.onError(null)
            }
        }

    private val pushUpdateObservable: Observable<Void>
        get() = fcmTokenObservable
                .onErrorResumeNext(Observable.empty<String>())
                .flatMap { s ->
                    if (TextUtils.isEmpty(s)) {
                        // No token yet: request it again without sending anything
                        fcmTokenObservable
                                .onErrorResumeNext(Observable.empty<String>())
                                .flatMap { Observable.empty<Void>() }
                    } else {
                        // The send is subscribed on its own and not chained, so this stream emits
                        // nothing and completes without waiting for the server. A failed send is
                        // dropped, as a failed token fetch is.
                        ApiClient.service.sendPushToken(DeviceHelper.androidUid, s, "legal").onErrorResumeNext(Observable.empty()).subscribe()
                        Observable.empty<Void>()
                    }
                }

    /**
     * Only a value equal to INVALID_TOKEN triggers a resend; null or any other value does nothing.
     */
    fun handleNonValidPushToken(tokenIsInvalid: String?) {
        if (tokenIsInvalid != null && tokenIsInvalid == INVALID_TOKEN) {
            updatePushToken()
        }
    }

    fun updatePushToken() {
        // The Subscription is dropped, so the resend can't be cancelled and its outcome is never
        // reported.
        pushUpdateObservable.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * Each server response is turned into true, so callers learn only that the send succeeded, not
     * what it returned.
     */
    private fun getObservable(token: String): Observable<Boolean> {
        return ApiClient.service.sendPushToken(DeviceHelper.androidUid, token, null)
                .flatMap { Observable.just(true) }

    }
}
