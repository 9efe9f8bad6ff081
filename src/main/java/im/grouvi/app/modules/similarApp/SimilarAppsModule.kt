/*
 * Opens a screen that asks the server for the apps similar to this one, by this app's id, and adds
 * one settings row per app.
 */
package im.grouvi.app.modules.similarApp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.SimilarApp
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.activities.addSettingRow

object SimilarAppsModule {
    fun start(context: Context) {
        context.startActivity(Intent(context, SimilarAppsActivity::class.java))
    }
}

/** The platform's other apps from the server; a tap opens the app's link. */
class SimilarAppsActivity : ToolbarActivity() {
    override val layoutResourceId: Int = R.layout.activity_settings_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_similar_apps)
        subscribe(ApiClient.service.getSimilarApps(AppHelper.getAppId()), object : ApiAppSubscriber<List<SimilarApp>>() {
            // Each row shows the host part of the app's URL, or nothing when the URL has no host.
            // A tap opens the full URL with ACTION_VIEW.
            override fun onSuccess(result: List<SimilarApp>) = result.forEach { app ->
                addSettingRow(app.name, Uri.parse(app.url).host.orEmpty()) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.url))) }
            }
        })
    }
}
