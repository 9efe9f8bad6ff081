/*
 * Shows a dialog over the given SelectContactsActivity asking for contacts access, with the app
 * name filled into the message twice. Its two buttons go to AccessSettingsClickListener and
 * CancelClickListener, each given this runnable.
 */
package im.grouvi.app.ui.activities

import android.app.AlertDialog
import im.grouvi.app.R

internal class AccessContactsDialogRunnable(val activity: SelectContactsActivity) : Runnable {

    override fun run() {
        AlertDialog.Builder(activity)
                .setTitle(R.string.access_contacts)
                .setMessage(activity.getString(R.string.access_contacts_message, activity.getString(R.string.app_name), activity.getString(R.string.app_name)))
                .setPositiveButton(R.string.access_settings, AccessSettingsClickListener(this))
                .setNegativeButton(R.string.cancel, CancelClickListener(this))
                .show()
    }
}
