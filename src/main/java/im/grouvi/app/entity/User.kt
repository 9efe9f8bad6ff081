/*
 * Holds a user as Gson reads it from the API server, with defaults for absent fields, and derives
 * what the screens show from it: a short name, a colour from the id, a formatted phone number, a
 * presence line and a deep link.
 */
package im.grouvi.app.entity

import android.telephony.PhoneNumberUtils
import com.google.gson.annotations.SerializedName
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.helpers.DateHelper
import java.util.Date
import java.util.Locale

/** A user as the API server sends it. */
class User {
    var id = 0L
    @SerializedName("full_name") var fullName = ""
    @SerializedName("first_name") var firstName: String? = null
    var avatar: String? = null
    @SerializedName("avatar_thumb") var avatarThumb: String? = null
    var description: String? = null
    @SerializedName("contact_phone") var contactPhone: String? = null
    var unregistered = false
    var starter = false
    var verified = false
    @SerializedName("deleted") var isDeleted = false
    @SerializedName("online") var isOnline = false
    @SerializedName("last_seen_at") var lastSeenAt: Date? = null
    @SerializedName("app_id") var appId: Long? = null
    @SerializedName("app_label") var appLabel: String? = null
    @SerializedName("new_devices_count") var newDevicesCount = 0
    @SerializedName("reported_groups_count") var reportedGroupsCount = 0
    @SerializedName("reported_users_count") var reportedUsersCount = 0
    @SerializedName("app_role") var appRole = MembershipRole.NO_ROLE
    var status = UserStatus.ACTIVE
    @SerializedName("merchant_accounts") var merchantAccounts = listOf<BasePaymentAccount>()

    /**
     * firstName when set and not empty, else fullName.
     */
    val shortName get() = firstName?.takeIf { it.isNotEmpty() } ?: fullName
    val color get() = ColorHelper.colorForId(id)
    /** Null when the number can't be formatted, e.g. an unknown number plan. */
    val formattedPhoneNumber: String? get() = contactPhone?.let { PhoneNumberUtils.formatNumber(it, Locale.getDefault().country) }
    /**
     * The online text when isOnline, else the formatted last-seen date, else an empty string when
     * no date is known.
     */
    val lastSeenString: CharSequence
        get() = if (isOnline) App.s(R.string.user_online) else lastSeenAt?.let { DateHelper.getFormattedDateForLastSeen(it) } ?: ""

    /**
     * Adds no slash after the base URL, so baseUrl must end in one; id 42 gives <base>users/42.
     */
    fun getDeeplinkUrl() = "${ApiClient.baseUrl}users/$id"
}
