package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient

class GroupChannel : Channel() {
    var name = ""
    var description: String? = null
    /** Facts about the group shown under its description, e.g. "Website" to its address. */
    var attributes: Map<String, String>? = null
    var privacy = Privacy.PUBLIC
    @SerializedName("members_count") var membersCount = 0
    @SerializedName("avatar_thumb") var avatarThumb: String? = null
    /** A local group belongs to a place, named by location. */
    var local = false
    var location: Location? = null
    /** The app the group was made in, and that app's label for other apps to show. */
    @SerializedName("app_id") var appId: String? = null
    @SerializedName("app_label") var appLabel: String? = null

    class Location {
        var name: String? = null
    }

    override val displayTitle get() = name.ifBlank { App.s(R.string.entity_untitled_group) }
    override val hasTitle get() = name.isNotBlank()

    val membersCountText: String get() = App.sp(R.plurals.entity_n_members, membersCount)

    /** E.g. "Paris. 12 members": a local group's place first, when it has a name. */
    val membersCountAndLocationInfoText: String
        get() = location?.name?.takeIf { local && it.isNotEmpty() }?.let { "$it. $membersCountText" } ?: membersCountText

    /** The description, then one "name: value" line per attribute; null when both are empty. */
    val descriptionWithGroupAttributes: String?
        get() = (listOfNotNull(description?.takeIf { it.isNotBlank() }) + attributes.orEmpty().map { "${it.key}: ${it.value}" })
            .joinToString("\n").ifEmpty { null }

    fun getDeeplinkUrl() = "${ApiClient.baseUrl}groups/$id"
}
