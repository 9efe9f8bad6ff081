package im.grouvi.app.ui.fragments

import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity

import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.ui.dialogs.AlertDialogFragment

open class AppDialogFragment : DialogFragment() {

    private var pendingRunnable: Runnable? = null

    /**
     * Runs the action at once if the permission is held. Otherwise it is kept and run only if the
     * user grants. A null activity is treated as not granted. Only one action is held, so a second
     * request before the result replaces the first.
     */
    protected fun performWithPermission(permission: String, runnable: Runnable) {
        val activity = activity
        if (activity != null
                && ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            runnable.run()
        } else {
            requestPermissions(arrayOf(permission), Constants.REQUEST_CODE_PERMISSION)
            pendingRunnable = runnable
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == Constants.REQUEST_CODE_PERMISSION) {
            // One permission is requested per call, so only the first result counts. An empty
            // result, as from a cancelled request, is handled as a denial. A fragment recreated
            // while the request was open holds no action, so the user asks again.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingRunnable?.run()
            } else {
                showPermissionError()
            }
        }
    }

    protected open fun showPermissionError() {
        AlertDialogFragment.newAlertMessage(R.string.you_need_to_allow_this_permission)
                .show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
    }
}
