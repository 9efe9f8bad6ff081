package im.grouvi.app.core

import im.grouvi.app.App
import im.grouvi.app.AppSession
import rx.subjects.PublishSubject

/**
 * Tells the screens once when the server knows a newer version of the app than this build.
 */
object SoftUpdateManager {
    val updateSubject: PublishSubject<Unit> = PublishSubject.create()

    fun onNewestVersion(versionCode: Int) {
        @Suppress("DEPRECATION")
        val current = App.context.packageManager.getPackageInfo(App.context.packageName, 0).versionCode
        if (versionCode > current && !AppSession.newerVersionAvailable) {
            AppSession.newerVersionAvailable = true
            updateSubject.onNext(Unit)
        }
    }
}
