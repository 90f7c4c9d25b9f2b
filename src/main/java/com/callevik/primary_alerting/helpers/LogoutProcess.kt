/*
 * Logs the user out through a chain in which each step starts the next from a server callback.
 * First the device is unregistered, then the access token is revoked. If that succeeds, the stored
 * login data and the error-reporting user are cleared and the login screen opens. One loading
 * dialog is shown and dismissed around each request. A failure at any step shows the logout_error
 * toast and ends the chain, so the user stays logged in locally.
 */
package com.callevik.primary_alerting.helpers

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.activities.LoginActivity
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.models.RevokeAccessToken
import com.callevik.primary_alerting.services.LoadingService
import io.sentry.Sentry

class LogoutProcess(context: Context) : ContextWrapper(context) {
    /**
     * Built once in the constructor and reused for both requests.
     */
    private val loadingDialog = LoadingService(this).create()

    fun doLogout() {
        unregisterMobileDevice()
    }

    private fun unregisterMobileDevice() {
        loadingDialog.show()
        val restService = RestApiService(this)
        try {
            // The !! throws when no device ID is stored, and the catch below turns that into the
            // logout error before any request is sent.
            val id = SharedPreferencesManager.getUserDeviceId(this)!!
            // The callback's argument is not checked, so revocation follows whenever the
            // unregister callback runs.
            restService.unregisterMobileDevice(id) {
                loadingDialog.dismiss()
                revokeAccessToken()
            }
        } catch (e: Exception) {
            loadingDialog.dismiss()
            Log.d("LOGOUT", Log.getStackTraceString(e))
            val err = resources.getString(R.string.logout_error)
            errorMessageToast(err)
        }
    }

    private fun revokeAccessToken() {
        // Shown again because the unregister callback already dismissed it.
        loadingDialog.show()
        val restService = RestApiService(this)

        try {
            val accessToken = SharedPreferencesManager.getUserCredentials(this).accessToken
            restService.revokeAccessToken(RevokeAccessToken(accessToken)) { res ->
                loadingDialog.dismiss()
                // A missing code and any code other than 200 both count as failures, so the local
                // login data is kept.
                if (res.code != null) {
                    if (res.code == 200) {
                        Log.d("LOGOUT", "AccessToken has been revoked from the auth server.")
                        clearSharedPreferencesForLogoutProcess()
                    } else {
                        val err = resources.getString(R.string.logout_error)
                        errorMessageToast(err)
                    }
                } else {
                    val err = resources.getString(R.string.logout_error)
                    errorMessageToast(err)
                }
            }
        } catch (e: Exception) {
            loadingDialog.dismiss()
            Log.d("LOGOUT", e.localizedMessage)
            val err = resources.getString(R.string.logout_error)
            errorMessageToast(err)
        }

    }

    private fun clearSharedPreferencesForLogoutProcess() {
        SharedPreferencesManager.setCacheEnabledFeaturesCheckCounter(this, 0)
        SharedPreferencesManager.setCacheKnoxLicenseActivated(this, false)
        SharedPreferencesManager.clearLoginData(this)
        removeUserSentry()
    }

    private fun removeUserSentry() {
        Sentry.configureScope { scope ->
            scope.user = null
        }

        goToLoginActivity()
    }

    private fun goToLoginActivity() {
        val errorMsg = resources.getString(R.string.error_generic_logout)
        errorMessageToast(errorMsg)
        // NEW_TASK is required when starting an activity from a context that is not an Activity.
        val intent = Intent(this, LoginActivity::class.java)
        // The logged-in screens are cleared, so Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun errorMessageToast(errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
    }
}
