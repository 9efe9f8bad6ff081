package im.grouvi.app.modules.settings.manageCategories

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.activities.addSettingRow

object ManageCategoriesModule {
    /** A category of the app's posts, as the server names it. */
    class Category(val id: Long, val name: String)

    fun start(context: Context) {
        context.startActivity(Intent(context, ManageCategoriesActivity::class.java))
    }
}

/** The post categories from the server, one row each (app owner and admins only). */
class ManageCategoriesActivity : ToolbarActivity() {
    override val layoutResourceId: Int = R.layout.activity_settings_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_admin_manage_categories)
        subscribe(ApiClient.service.getCategories(), object : ApiAppSubscriber<List<ManageCategoriesModule.Category>>() {
            override fun onSuccess(result: List<ManageCategoriesModule.Category>) = result.forEach { addSettingRow(it.name) }
        })
    }
}
