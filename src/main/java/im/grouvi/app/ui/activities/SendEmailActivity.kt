/*
 * Supplies the email parts of SendCodeActivity's two-step flow. The base class calls sendCode on
 * the first button press and authBy on the next, and address() reads the trimmed field each time,
 * so both requests carry the same text.
 */
package im.grouvi.app.ui.activities

import android.os.Bundle
import android.text.InputType
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient

/** Login by email: the address, then the code that the server mails there. */
class SendEmailActivity : SendCodeActivity() {
    override val provider = "email"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.login_email_title)
        hintView.setText(R.string.login_email_hint)
        addressView.setHint(R.string.login_email)
        addressView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }

    override fun sendCode() = ApiClient.service.sendEmailCode(address())

    override fun address() = addressView.text.toString().trim()

    override fun authBy(code: String) = hashMapOf("email" to address(), "code" to code)
}
