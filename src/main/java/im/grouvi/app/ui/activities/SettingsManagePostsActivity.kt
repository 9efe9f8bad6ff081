/*
 * Admin hub for posts: each of three rows opens a separate management module, and the screen keeps
 * no state of its own.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageArticleAuthors.ArticleAuthorsModule
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule
import im.grouvi.app.modules.settings.managePosts.ManagePostsModule

class SettingsManagePostsActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_manage_posts)

        setToolbarTitle(R.string.settings_admin_posts_title)
        // The safe call means a row missing from the inflated layout is simply given no handler
        // rather than crashing.
        findViewById<View>(R.id.setting_manage_posts)?.setOnClickListener {
            ManagePostsModule.start(this@SettingsManagePostsActivity, false)
        }
        findViewById<View>(R.id.setting_manage_categories)?.setOnClickListener {
            ManageCategoriesModule.start(this@SettingsManagePostsActivity)
        }
        findViewById<View>(R.id.setting_app_authors)?.setOnClickListener {
            ArticleAuthorsModule.start(this@SettingsManagePostsActivity)
        }
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsManagePostsActivity::class.java))
        }
    }
}
