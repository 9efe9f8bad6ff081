package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.R

/** Search for groups or for people, from the chat tabs. Its content comes with the work on explore; for now it opens under its title. */
class ExploreActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(if (intent.getBooleanExtra(keyUsers, false)) R.string.channel_items_search_people else R.string.channel_items_search_groups)
    }

    companion object {
        private const val keyUsers = "users"

        fun start(context: Context, users: Boolean) {
            context.startActivity(Intent(context, ExploreActivity::class.java).putExtra(keyUsers, users))
        }
    }
}
