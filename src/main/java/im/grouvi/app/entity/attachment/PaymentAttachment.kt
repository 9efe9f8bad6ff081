package im.grouvi.app.entity.attachment

/** A payment made in a chat, or (as PaymentRequestAttachment) one asked for: an amount in a currency, e.g. 12.50 USD. */
open class PaymentAttachment(type: AttachmentType = AttachmentType.PAYMENT) : Attachment(type) {
    var amount = 0.0
    var currency = ""

    val amountText get() = String.format("%.2f %s", amount, currency)
}

class PaymentRequestAttachment : PaymentAttachment(AttachmentType.PAYMENT_REQUEST)
