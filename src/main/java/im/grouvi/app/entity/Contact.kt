package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

/** A contact from the phone's address book; equal contacts count as the same selection. */
data class Contact(
    var name: String = "",
    /** The number as the address book holds it. */
    @field:SerializedName("original_number") var originalNumber: String = ""
)
