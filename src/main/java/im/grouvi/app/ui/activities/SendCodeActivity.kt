package im.grouvi.app.ui.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.backend.subscribers.LoginSubscriber
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.dialogs.ProgressDialogFragment
import org.jetbrains.anko.childrenSequence
import rx.Observable

/**
 * Login with a code that the server sends to an address (phone or email): the address, then the
 * code; a new user then gives a name and is signed up. The screen closes once logged in.
 */
abstract class SendCodeActivity : ToolbarActivity() {
    override val layoutResourceId = R.layout.activity_send_code

    /** The login provider, as LoginHelper.getLoginObservable takes it. */
    abstract val provider: String

    /** Has the server send a code to the address typed. */
    abstract fun sendCode(): Observable<Void>

    /** The address typed, as the user sees it. */
    abstract fun address(): String

    /** The login's auth_by: the address and the code. */
    abstract fun authBy(code: String): HashMap<String, String>

    protected val addressView: EditText by lazy { findViewById<EditText>(R.id.address) }
    protected val hintView: TextView by lazy { findViewById<TextView>(R.id.send_code_hint) }
    private val codeView by lazy { findViewById<EditText>(R.id.code) }
    private val firstNameView by lazy { findViewById<EditText>(R.id.first_name) }
    private val lastNameView by lazy { findViewById<EditText>(R.id.last_name) }
    private val button by lazy { findViewById<Button>(R.id.send_button) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button.setOnClickListener { if (codeView.visibility == View.VISIBLE) login() else requestCode() }
    }

    private fun requestCode() {
        progress(true)
        subscribe(sendCode(), object : ApiSubscriberNew<Void>() {
            override fun onSuccess() {
                findViewById<ViewGroup>(R.id.address_wrapper).childrenSequence().forEach { it.isEnabled = false }
                codeView.visibility = View.VISIBLE
                codeView.requestFocus()
                hintView.text = App.s(R.string.login_code_hint, address())
                button.setText(R.string.login_log_in)
            }

            override fun onKnownError(message: String) = alert(AlertDialogFragment.newAlertMessage(message))
            override fun onFailure() = alert(AlertDialogFragment.newAlertMessage(R.string.login_error))
            override fun onFinish() = progress(false)
        })
    }

    private fun login() {
        // Once the server has said that no user has this address, the login signs one up.
        val user = if (firstNameView.visibility != View.VISIBLE) null
            else hashMapOf("first_name" to firstNameView.text.toString().trim(), "last_name" to lastNameView.text.toString().trim())
        progress(true)
        subscribe(LoginHelper.getLoginObservable(provider, authBy(codeView.text.toString().trim()), user), object : LoginSubscriber() {
            override fun onSuccess() {
                progress(false)
                finish()
            }

            override fun onUserNotExists() {
                progress(false)
                codeView.isEnabled = false
                firstNameView.visibility = View.VISIBLE
                lastNameView.visibility = View.VISIBLE
                firstNameView.requestFocus()
                hintView.setText(R.string.login_name_hint)
                button.setText(R.string.login_sign_up)
            }

            override fun onKnownError(message: String) = alert(AlertDialogFragment.newAlertMessage(message))
            override fun onFailure() = alert(AlertDialogFragment.newAlertMessage(R.string.login_error))
        })
    }

    private fun alert(dialog: AlertDialogFragment) {
        progress(false)
        dialog.show(supportFragmentManager, "error_alert")
    }

    private fun progress(show: Boolean) = ProgressDialogFragment.toggle(supportFragmentManager, "login_progress", show)
}
