/*
 * Shows a bottom login sheet with one button per login method enabled in AppHelper.loginMethods,
 * an optional title from the arguments, and a EULA checkbox. onCreateDialog builds the dialog,
 * stores the button group and checkbox in fields, and wires the listeners that read them. The
 * login buttons are dimmed while the checkbox is unchecked. A button click goes to login(), which
 * does nothing unless the checkbox is checked. Otherwise it checks for Google Play Services,
 * passes the activity to the matching LoginHelper call, and dismisses the sheet.
 */
package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.helpers.LoginMethod
import im.grouvi.app.ui.activities.RichTextActivity

class BottomLoginFragment : BottomSliderDialogFragment() {
    private var loginButtons: View? = null
    private var eulaCheckbox: CheckBox? = null

    override val containerView: ViewGroup by lazy {
        View.inflate(context, R.layout.fragment_bottom_login, null) as ViewGroup
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = activity?.let { AlertDialog.Builder(it, R.style.BottomDialog) }

        // A missing argument or missing bundle gives 0, which the check below treats as keeping
        // the layout's own title.
        @StringRes val titleRes = arguments?.getInt(Constants.KEY_TITLE) ?: 0

        builder?.setView(containerView)
        val dialog = builder?.create()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(android.view.Gravity.BOTTOM)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        // Returning true claims the whole gesture for the wrapper, so it keeps receiving move and
        // up events after the down event and each one reaches processOnTouch.
        containerView.findViewById<View>(R.id.wrapper)?.setOnTouchListener { _, event ->
            processOnTouch(event)
            true
        }

        if (titleRes > 0) {
            val title = containerView.findViewById<TextView>(R.id.login_title)
            title.setText(titleRes)
        }

        // The checkbox listener only runs when the checked state changes, so the buttons' starting
        // opacity comes from the layout.
        loginButtons = containerView.findViewById(R.id.login_buttons)
        eulaCheckbox = containerView.findViewById<CheckBox>(R.id.login_eula_checkbox)

        // Login buttons look disabled until the EULA is accepted
        eulaCheckbox?.setOnCheckedChangeListener { _, isChecked ->
            loginButtons?.alpha = if (isChecked) 1.0f else 0.2f
        }

        containerView.findViewById<View>(R.id.google_login_button)?.setOnClickListener { login(it.id) }
        containerView.findViewById<View>(R.id.facebook_login_button)?.setOnClickListener { login(it.id) }
        containerView.findViewById<View>(R.id.mobile_login_button)?.setOnClickListener { login(it.id) }
        containerView.findViewById<View>(R.id.email_login_button)?.setOnClickListener { login(it.id) }
        containerView.findViewById<View>(R.id.cancel_button)?.setOnClickListener { dismiss() }
        // When the fragment has no activity, the click is ignored.
        containerView.findViewById<View>(R.id.login_eula_button)?.setOnClickListener { RichTextActivity.start(activity ?: return@setOnClickListener) }

        // A method missing from loginMethods has its button removed from the layout with GONE, not
        // just hidden.
        containerView.findViewById<View>(R.id.facebook_login_button)?.visibility = if (AppHelper.loginMethods.contains(LoginMethod.FACEBOOK)) View.VISIBLE else View.GONE
        containerView.findViewById<View>(R.id.google_login_button)?.visibility = if (AppHelper.loginMethods.contains(LoginMethod.GOOGLE)) View.VISIBLE else View.GONE
        containerView.findViewById<View>(R.id.email_login_button)?.visibility = if (AppHelper.loginMethods.contains(LoginMethod.EMAIL)) View.VISIBLE else View.GONE
        containerView.findViewById<View>(R.id.mobile_login_button)?.visibility = if (AppHelper.loginMethods.contains(LoginMethod.PHONE)) View.VISIBLE else View.GONE

        // When no activity was available, the builder was null and the superclass dialog is used
        // instead, without this sheet's layout.
        return dialog ?: super.onCreateDialog(savedInstanceState)
    }

    /**
     * When the checkbox is unchecked, nothing happens and the sheet stays open. When it is
     * checked, the sheet is always dismissed, even if Play Services are missing and no login
     * starts. The else branch handles the mobile button; the other three buttons have their own
     * branches.
     */
    private fun login(@IdRes id: Int) {
        if (eulaCheckbox?.isChecked == true) {
            if (hasPlayServices()) {
                val activity = activity
                if (activity != null) {
                    when (id) {
                        R.id.google_login_button -> LoginHelper.loginWithGoogle(activity)
                        R.id.facebook_login_button -> LoginHelper.loginWithFacebook(activity)
                        R.id.email_login_button -> LoginHelper.loginWithEmail(activity)
                        else -> LoginHelper.loginWithMobile(activity)
                    }
                }
            }
            dismiss()
        }
    }

    /**
     * Any result other than SUCCESS returns false. If the user can fix the problem, Google's error
     * dialog is shown first with request code 1000.
     */
    private fun hasPlayServices(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(activity, resultCode, 1000).show()
            }
            return false
        }
        return true
    }
}
