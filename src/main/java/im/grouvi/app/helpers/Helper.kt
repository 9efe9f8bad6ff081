package im.grouvi.app.helpers

import im.grouvi.app.App
import im.grouvi.app.R

object Helper {
    /** The payment services this build of the app works with (R.array.payment_services). */
    fun getAvailablePaymentServicesNames(): List<String> = App.context.resources.getStringArray(R.array.payment_services).toList()
}
