/*
 * Starts the sign-in flows and runs the login request followed by the first data sync. showLogin
 * either opens the email screen directly or adds a bottom sheet; the per-provider methods start
 * their screens. getLoginObservable sends the login request and stores the session from the
 * response. It then chains syncDataObservable, which saves user, channels, memberships and
 * messages and reports the newest app version. Only after that whole chain completes does it
 * connect the socket, sync the push token and send any stored inviter id.
 */
package im.grouvi.app.helpers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.LoginResponse
import im.grouvi.app.backend.SyncDataResponse
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.SoftUpdateManager
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.jobs.DevicePushTokenSyncer
import im.grouvi.app.jobs.Syncer
import im.grouvi.app.ui.activities.LoginViaSocialNetworkProfileActivity
import im.grouvi.app.ui.activities.SendEmailActivity
import im.grouvi.app.ui.activities.SendPhoneNumberActivity
import im.grouvi.app.ui.fragments.BottomLoginFragment

import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

object LoginHelper {

  fun showLogin(activity: FragmentActivity, loginBoxTitle: Int? = null) {
    val enabledLoginMethods = AppHelper.loginMethods
    // With email as the only enabled method, the chooser sheet is skipped.
    if (enabledLoginMethods.size == 1 && enabledLoginMethods.first() == LoginMethod.EMAIL) {
      loginWithEmail(activity)
    } else {
      val fragment = BottomLoginFragment().apply {
        arguments = Bundle().apply {
          // The title is put in the arguments only when one is given.
          loginBoxTitle?.let {
            putInt(Constants.KEY_TITLE, it)
          }
        }
      }
      val transaction = activity.supportFragmentManager.beginTransaction()
      transaction.add(fragment, "open_bottom_login_sheet")
      // Commits even after the activity has saved its state, instead of throwing. The sheet can
      // then be missing after a restore.
      transaction.commitAllowingStateLoss()
    }
  }

  fun loginWithGoogle(context: Context) {
    // Only a non-release build named internal takes this branch: it logs in with fixed phone
    // credentials and opens no provider screen.
    if (App.s(R.string.is_release) == "false" && App.s(R.string.app_unique_name) == "internal") {
      loginToGrouviInternalAppWithHardCodedData()
    } else {
      context.startActivity(
        Intent(context, LoginViaSocialNetworkProfileActivity::class.java).apply {
          putExtra(Constants.KEY_LOGIN_PROVIDER, "google")
        }
      )
    }
  }

  private fun loginToGrouviInternalAppWithHardCodedData() {
    // Runs in the background with no callback; the session and sync steps in getLoginObservable
    // still apply.
    subscribeInBackground(
      getLoginObservable(
        Constants.PHONE_NUMBER,
        HashMap<String, String>().apply {
          put("phone_code", "996")
          put("phone_number", "555123456")
          put("code", "0000")
        }
      ))
  }

  fun loginWithFacebook(context: Context) {
    context.startActivity(
      Intent(context, LoginViaSocialNetworkProfileActivity::class.java).apply {
        putExtra(Constants.KEY_LOGIN_PROVIDER, "facebook")
      }
    )
  }

  fun loginWithEmail(context: Context) {
    context.startActivity(Intent(context, SendEmailActivity::class.java))
  }

  fun loginWithMobile(context: Context) {
    context.startActivity(Intent(context, SendPhoneNumberActivity::class.java))
  }

  fun getLoginObservable(
    provider: String,
    authBy: Any,
    user: HashMap<String, String>? = null
  ): Observable<Unit> {
    return ApiClient.service.login(
      HashMap<String, Any>().apply {
        put("provider", provider)
        put("auth_by", authBy)
        put("device", DeviceHelper.getDeviceInfo())
        // Given user data is sent with the request. Without it, phone and email logins add
        // skip_create_user; other providers send neither.
        if (user != null) {
          put("user", user)
        } else if (provider == "phone" || provider == "email") {
          put("skip_create_user", true)
        }
      }
    ).doOnNext(keepLoginSession)
      .flatMap(syncAfterLogin)
      .doOnCompleted {
        SocketManager.connect()
        subscribeInBackground(DevicePushTokenSyncer.getObservable())

        // A zero or negative inviter id is not sent.
        if (Preferences.inviterId > 0) {
          Syncer.sendInviterId(Preferences.inviterId)
        }
      }
  }

  fun syncDataObservable(): Observable<Unit> {
    return ApiClient.service.syncData()
      .flatMap(storeSyncedData)
      .flatMap(checkNewestVersion)
      .doOnError(logSyncError)
  }

}

/** Keeps the session that the login gave. */
private val keepLoginSession = Action1<LoginResponse> { AppSession.login(it) }

/** A login ends with the first data sync of the new session. */
private val syncAfterLogin = Func1<LoginResponse, Observable<Unit>> { LoginHelper.syncDataObservable() }

/** Keeps the fresh user (a logged-out sync has none) and stores the user's chats. */
private val storeSyncedData = Func1<SyncDataResponse, Observable<SyncDataResponse>> { response ->
  response.user?.let { AppSession.updateUser(it) }
  // Channels, memberships and messages are stored before ChannelItemsManager.update runs, which
  // reads no response data.
  ChannelsManager.update(response.channels)
  MembershipsManager.update(response.memberships)
  MessagesManager.update(response.lastMessages)
  ChannelItemsManager.update()
  Observable.just(response)
}

/** Tells the update prompt which version is the newest. */
private val checkNewestVersion = Func1<SyncDataResponse, Observable<Unit>> {
  SoftUpdateManager.onNewestVersion(it.newestVersion)
  Observable.just(Unit)
}

private val logSyncError = Action1<Throwable> { App.loge("Data sync failed: $it") }
