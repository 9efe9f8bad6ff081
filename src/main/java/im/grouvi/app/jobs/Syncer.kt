package im.grouvi.app.jobs

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.subscribeInBackground

/**
 * Sends what the session user owes the server in the background.
 */
object Syncer {
    /** Tells the server who invited this user; once it knows, the id is not sent again. */
    fun sendInviterId(id: Long) {
        subscribeInBackground(ApiClient.service.sendInviterId(id).doOnCompleted { Preferences.inviterId = 0 })
    }
}
