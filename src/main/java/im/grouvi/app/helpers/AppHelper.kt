package im.grouvi.app.helpers

import im.grouvi.app.App
import im.grouvi.app.R

/**
 * What this build of the app is configured with (resources per build).
 */
object AppHelper {
    /** The login methods this build offers, in the order of R.array.login_methods. */
    val loginMethods: List<LoginMethod> by lazy {
        App.context.resources.getStringArray(R.array.login_methods).mapNotNull { LoginMethod.fromRawValue(it) }
    }

    /** The global app, as opposed to a community's own app, which offers similar apps. */
    val global: Boolean get() = App.s(R.string.is_global) == "true"

    /** The ad units that posts may show ads of; see AdsProvider. */
    fun getPostAdUnitIds(): List<String> = App.context.resources.getStringArray(R.array.post_ad_unit_ids).toList()

    fun getAppId(): Long = App.s(R.string.app_id).toLong()
}
