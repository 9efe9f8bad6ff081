/*
 * Signs the user in through Facebook or Google, choosing by a provider string passed in the
 * intent. onCreate builds a Google sign-in client and a Facebook callback manager, then loginUser
 * starts the chosen provider's flow. Both flows come back through onActivityResult: Google results
 * by GOOGLE_REQUEST_CODE, everything else through the callback manager. Each successful flow ends
 * in loginWithToken, which exchanges the provider token via LoginHelper. A backend success returns
 * RESULT_OK and finishes. Most failures show an error dialog and finish the activity after a
 * delay.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope

import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.backend.subscribers.LoginSubscriber
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment

import java.util.Timer
import java.util.TimerTask

class LoginViaSocialNetworkProfileActivity : AppActivity(), GoogleApiClient.OnConnectionFailedListener {

    private var googleApiClient: GoogleApiClient? = null
    private var callbackManager: CallbackManager? = null
    private var progressBar: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_social_networks)

        progressBar = findViewById(phill.app.R.id.progress_bar)

        // The id token is requested for the client id in R.string.oauth_client_id. It is the token
        // later sent to the backend under "google".
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope("profile"))
                .requestIdToken(getString(R.string.oauth_client_id))
                .build()

        // enableAutoManage ties the client's connection to this activity's lifecycle. It reports
        // unresolved connection failures to onConnectionFailed.
        googleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(this)
                .build()

        // The callback manager is always created, so onActivityResult can forward to it even when
        // Facebook is not set up.
        callbackManager = CallbackManager.Factory.create()

        // Without a Facebook id, no callback is registered, so a Facebook result never reaches
        // loginWithToken.
        if (AppSession.isFacebookIdProvided()) {
            FacebookSdk.sdkInitialize(applicationContext)

            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    loginWithToken("facebook", loginResult.accessToken.token)
                }

                override fun onCancel() {
                    finish()
                }

                override fun onError(exception: FacebookException) {
                    finishWithErrorMessage(R.string.login_error)
                }
            })
        }

        loginUser(intent.getStringExtra(Constants.KEY_LOGIN_PROVIDER))
    }

    private fun finishWithErrorMessage(errorMessage: Int) {
        val dialog = AlertDialogFragment.newAlertMessage(errorMessage)
        dialog.show(supportFragmentManager, "alert_message")
        // The error dialog stays up for 3000 ms, then closes along with the activity.
        // dismissAllowingStateLoss avoids an exception if the activity state was already saved by
        // then.
        // The timer's thread ends with its one task.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                dialog.dismissAllowingStateLoss()
                finish()
                timer.cancel()
            }
        }, 3000)
    }

    /**
     * An empty provider opens MainActivity without finishing this one. A provider other than
     * "facebook" or "google" starts nothing.
     */
    private fun loginUser(loginProvider: String) {
        if (TextUtils.isEmpty(loginProvider)) {
            MainActivity.start(this, null)
        } else {
            when (loginProvider) {
                "facebook" -> loginWithFacebook()
                "google" -> loginWithGoogle()
            }
        }
    }

    /**
     * Only GOOGLE_REQUEST_CODE is handled here. Every other result, including Facebook's, goes to
     * the callback manager and then to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GOOGLE_REQUEST_CODE) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // A successful result that carries no id token starts no login and shows no error.
            if (result.isSuccess) {
                val idToken = result.signInAccount?.idToken
                if (idToken != null) {
                    loginWithToken("google", idToken)
                }
            } else {
                if (progressBar != null) {
                    progressBar!!.visibility = View.GONE
                }
                finishWithErrorMessage(R.string.login_error)
            }
        } else {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The provider string selects the backend login; the third argument is passed as null.
     */
    private fun loginWithToken(provider: String, token: String) {
        subscribe(LoginHelper.getLoginObservable(provider, token, null), object : LoginSubscriber() {
            override fun onSuccess() {
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }

            override fun onFailure() {
                progressBar?.visibility = View.GONE
                // The error dialog and delayed finish run only inside apply, so they happen only
                // when googleApiClient is non-null. A disconnect is skipped only while a
                // connection is still pending: isConnecting true with isConnected false.
                googleApiClient?.apply {
                    if (!isConnecting || isConnected) {
                        googleApiClient?.disconnect()
                    }
                    finishWithErrorMessage(R.string.login_error)
                }
            }

            // Known errors show the server's message but leave the activity open and the progress
            // bar as it was.
            override fun onKnownError(message: String) {
                AlertDialogFragment.newAlertMessage(message)
                        .show(supportFragmentManager, "error_alert")
            }
        })
    }

    /**
     * The progress bar stays visible until a failure hides it or the activity finishes.
     */
    private fun loginWithGoogle() {
        if (progressBar != null) {
            progressBar!!.visibility = View.VISIBLE
        }
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), GOOGLE_REQUEST_CODE)
    }

    private fun loginWithFacebook() {
        // The outcome returns through onActivityResult to the callback manager, then to the
        // FacebookCallback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile"))
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult)
        finishWithErrorMessage(R.string.login_error)
    }

    companion object {
        /**
         * The code only needs to differ from the request codes that onActivityResult forwards to
         * Facebook.
         */
        private const val GOOGLE_REQUEST_CODE = 9003
        private const val TAG = "LoginSocialNActivity"
    }
}
