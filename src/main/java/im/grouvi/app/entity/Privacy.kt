package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class Privacy(val rawValue: String) {
    @SerializedName("public") PUBLIC("public"),
    /** Joined through a join request that an admin accepts. */
    @SerializedName("private") PRIVATE("private"),
    /** The user's chat with themself, "My saves". */
    @SerializedName("personal") PERSONAL("personal"),
    /** The group every user of the app is in. */
    @SerializedName("mandatory") MANDATORY("mandatory");

    val isMandatory get() = this == MANDATORY
}
