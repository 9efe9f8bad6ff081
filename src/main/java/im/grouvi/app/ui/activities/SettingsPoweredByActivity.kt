/*
 * Shows a settings page with two buttons, each opening a direct chat with a user whose numeric id
 * comes from a string resource. Clicks go to the view model's openDirectChat, and the activity
 * observes openDirectChatLiveEvent to launch DirectChatHelperFragment with the emitted id.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.ui.fragments.DirectChatHelperFragment
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.SettingsPoweredByViewModel

class SettingsPoweredByActivity : ToolbarActivity() {
    private lateinit var viewModel: SettingsPoweredByViewModel

    /**
     * Reads the lateinit field, so it throws if called before onPreCreate has assigned it.
     */
    override fun getBaseViewModel(): BaseViewModel? {
        return viewModel
    }

    override fun onPreCreate() {
        super.onPreCreate()
        viewModel = ViewModelProviders.of(this).get(SettingsPoweredByViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(
        savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_powered_by)
        setToolbarTitle(R.string.settings_powered_by_title)
        findViewById<View>(R.id.contact_us_button)?.setOnClickListener {
            // The resource must hold a decimal number, or toLong throws NumberFormatException on
            // click.
            viewModel.openDirectChat(App.s(R.string.contact_us_user_id).toLong())
        }
        findViewById<View>(R.id.work_for_us_button)?.setOnClickListener {
            viewModel.openDirectChat(App.s(R.string.work_for_us_user_id).toLong())
        }

        // Null ids are ignored; the observer is bound to this activity's lifecycle.
        viewModel.openDirectChatLiveEvent.observe(
            this,
            Observer<Long?> { idSingleUser ->
                if (idSingleUser != null) {
                    DirectChatHelperFragment.start(
                        this,
                        idSingleUser)
                }
            })
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsPoweredByActivity::class.java))
        }
    }
}
