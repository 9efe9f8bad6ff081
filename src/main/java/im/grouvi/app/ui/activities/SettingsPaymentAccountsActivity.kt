/*
 * Loads the merchant accounts once in onCreate and uses the result twice: it stores the list on
 * the session user and adds one row per account. The available service names are read before the
 * request, and each row's hint compares its service against them.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.helpers.Helper

/** The user's merchant accounts from the server, each with its payment service and whether this app works with it; kept on the session user. */
class SettingsPaymentAccountsActivity : ToolbarActivity() {
    override val layoutResourceId: Int = R.layout.activity_settings_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_payment_accounts)
        val available = Helper.getAvailablePaymentServicesNames()
        subscribe(ApiClient.service.getMerchantAccounts(), object : ApiAppSubscriber<List<BasePaymentAccount>>() {
            override fun onSuccess(result: List<BasePaymentAccount>) {
                // Without a session user the accounts are shown but not stored.
                AppSession.getUser()?.let { it.merchantAccounts = result; AppSession.updateUser(it) }
                result.forEach {
                    // A null paymentService gives an empty title; the hint still depends on
                    // whether that value is among the available names.
                    addSettingRow(it.paymentService.orEmpty(), getString(if (it.paymentService in available) R.string.settings_payment_service_available
                        else R.string.settings_payment_service_unavailable))
                }
            }
        })
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsPaymentAccountsActivity::class.java))
        }
    }
}
