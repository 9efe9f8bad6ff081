/*
 * Supplies the phone parts of SendCodeActivity's flow. A second field for the country code is
 * shown beside the address field, and both fields are cut down to digits before any request or
 * hint uses them.
 */
package im.grouvi.app.ui.activities

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient

/** Login by phone: the country code and number, then the code that the server texts there. */
class SendPhoneNumberActivity : SendCodeActivity() {
    override val provider = Constants.PHONE_NUMBER

    private val phoneCodeView by lazy { findViewById<EditText>(R.id.phone_code) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.login_phone_title)
        hintView.setText(R.string.login_phone_hint)
        phoneCodeView.visibility = View.VISIBLE
        addressView.setHint(R.string.login_phone_number)
        addressView.inputType = InputType.TYPE_CLASS_PHONE
    }

    /**
     * Keeps digits only, so "+44" and "(44)" both give "44", and an empty field gives an empty
     * string.
     */
    private fun phoneCode() = phoneCodeView.text.filter { it.isDigit() }.toString()

    private fun phoneNumber() = addressView.text.filter { it.isDigit() }.toString()

    override fun sendCode() = ApiClient.service.sendPhoneCode(phoneCode(), phoneNumber())

    /**
     * Built only for the hint shown once the code is sent; for example, codes "44" and "7700 900"
     * give "+44 7700900".
     */
    override fun address() = "+${phoneCode()} ${phoneNumber()}"

    override fun authBy(code: String) = hashMapOf("phone_code" to phoneCode(), "phone_number" to phoneNumber(), "code" to code)
}
