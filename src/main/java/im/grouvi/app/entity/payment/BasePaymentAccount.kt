package im.grouvi.app.entity.payment

import com.google.gson.annotations.SerializedName

/** A user's account with a payment service, e.g. to receive payments. */
open class BasePaymentAccount {
    @SerializedName("payment_service") var paymentService: String? = null
}
