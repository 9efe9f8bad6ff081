package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.R

/** The user's payment accounts. Its content comes with the work on that screen; for now it opens under its title. */
class SettingsPaymentAccountsActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_payment_accounts)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsPaymentAccountsActivity::class.java))
        }
    }
}
