package im.grouvi.app.helpers

import android.content.Intent
import android.net.Uri
import im.grouvi.app.App

/** Opens what a tapped link or number points at. */
object LinkClickHelper {
    /** The dialer with the number filled in; the user places the call. */
    fun openDialActivity(phone: String) {
        App.context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
