package im.grouvi.app.modules.similarApp

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.R
import im.grouvi.app.ui.activities.ToolbarActivity

/** The list of similar apps. Its content comes with the work on that screen; for now it opens under its title. */
object SimilarAppsModule {
    fun start(context: Context) {
        context.startActivity(Intent(context, SimilarAppsActivity::class.java))
    }
}

class SimilarAppsActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_similar_apps)
    }
}
