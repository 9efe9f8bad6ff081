package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

/** How far the user's own message got; messages from the server are SENT or DELIVERED. */
enum class MessageStatus {
    /** Its media is being uploaded. */
    @SerializedName("uploading") UPLOADING,
    @SerializedName("pending") PENDING,
    @SerializedName("sent") SENT,
    @SerializedName("delivered") DELIVERED,
    @SerializedName("error") ERROR;

    val isUploading get() = this == UPLOADING
}
