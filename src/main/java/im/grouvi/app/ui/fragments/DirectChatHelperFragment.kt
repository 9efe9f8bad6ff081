/*
 * A fragment with no UI that runs one request. start() checks the login, shows a progress dialog
 * and adds the fragment with the user id. onCreate asks the server for the direct channel; on
 * success it opens the chat. Either outcome hides the progress dialog and removes the fragment,
 * and the subscription is cancelled when the fragment is destroyed.
 */
package im.grouvi.app.ui.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import im.grouvi.app.AppSession
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.dialogs.ProgressDialogFragment
import rx.Subscription

/**
 * Opens the direct chat with a user: the server finds it or creates it, with a progress dialog
 * meanwhile, then the chat starts. Kept across a configuration change; logged out, the login sheet
 * opens instead.
 */
class DirectChatHelperFragment : Fragment() {
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained, the fragment survives activity recreation, so the request runs once and its
        // result reaches the new activity.
        retainInstance = true
        subscription = ApiClient.service.getDirectChannel(arguments!!.getLong(KEY_USER_ID))
            .subscribeAsync(object : ApiAppSubscriber<DirectChannel>() {
                override fun onSuccess(result: DirectChannel) {
                    // With no attached activity the chat is not opened, but the fragment still
                    // closes.
                    activity?.let { AbstractChatActivity.start(it, channel = result) }
                    close()
                }

                override fun onFailure() {
                    // Runs the base subscriber's own failure handling before closing.
                    super.onFailure()
                    close()
                }
            })
    }

    private fun close() {
        fragmentManager?.let {
            ProgressDialogFragment.toggle(it, TAG_PROGRESS, false)
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            it.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        subscription?.unsubscribe()
        super.onDestroy()
    }

    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val TAG_PROGRESS = "direct_chat_progress"

        fun start(activity: FragmentActivity, userId: Long) {
            if (!AppSession.isLoggedIn()) return LoginHelper.showLogin(activity)
            ProgressDialogFragment.toggle(activity.supportFragmentManager, TAG_PROGRESS, true)
            val fragment = DirectChatHelperFragment().apply { arguments = Bundle().apply { putLong(KEY_USER_ID, userId) } }
            activity.supportFragmentManager.beginTransaction().add(fragment, "direct_chat_helper").commitAllowingStateLoss()
        }
    }
}
