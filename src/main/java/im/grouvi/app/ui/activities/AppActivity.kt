package im.grouvi.app.ui.activities

import android.content.Context
import android.support.v7.app.AppCompatActivity
import im.grouvi.app.helpers.LocaleHelper
import im.grouvi.app.core.subscribeAsync
import rx.Observable
import rx.Subscriber
import rx.subscriptions.CompositeSubscription

abstract class AppActivity : AppCompatActivity() {
    protected val subscriptions = CompositeSubscription()

    /** The screen shows the language chosen in the app. */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(LocaleHelper.apply(newBase))

    /** Runs the request while the activity lives; it is unsubscribed when the activity is destroyed. */
    fun <T> subscribe(observable: Observable<T>, subscriber: Subscriber<T>) {
        subscriptions.add(observable.subscribeAsync(subscriber))
    }

    override fun onDestroy() {
        subscriptions.clear()
        super.onDestroy()
    }
}
