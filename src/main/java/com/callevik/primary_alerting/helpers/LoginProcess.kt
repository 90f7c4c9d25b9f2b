/*
 * Runs the steps after login: it fetches the current user, stores it, registers the FCM token with
 * the backend when the token, device id or app release has changed, and then opens navigation or
 * the permissions screen. doLogin or registerToken must run first, because they set the activity
 * that later steps use for lifecycleScope and finishAffinity. One loading dialog, built at
 * construction, is shown and dismissed across the asynchronous callbacks. Auth failures log the
 * user out. A 401 during registration refreshes the token and retries. Other registration failures
 * offer retry or logout.
 */
package com.callevik.primary_alerting.helpers

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.callevik.primary_alerting.BuildConfig
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.activities.ActivityPermissions
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.api.APIResponse
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.models.LoginResponse
import com.callevik.primary_alerting.models.RegisterMobileDevice
import com.callevik.primary_alerting.models.RegisterMobileDeviceResponse
import com.callevik.primary_alerting.models.User
import com.callevik.primary_alerting.services.LoadingService
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginProcess(base: Context) : ContextWrapper(base) {
    /**
     * Created once in init and shared by every step; each response branch dismisses it before
     * showing another dialog or navigating.
     */
    private lateinit var loadingDialog: AlertDialog
    /**
     * Read by refreshToken and goToRecentIncidentsActivity, so calling those before doLogin or
     * registerToken throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: AppCompatActivity

    init {
        loadingDialog = LoadingService(this).create()
    }

    fun doLogin(act: AppCompatActivity) {
        this.activity = act
        getCurrentUser()
    }

    private fun getCurrentUser() {
        // The result arrives in the callback: 2xx stores the user and continues to token
        // registration, 401/403 logs out, and anything else shows the failure message, where
        // message!! throws if the response has no message.
        RestApiService(this).getCurrentUser { response: APIResponse ->
            response.let {
                when (it.code) {
                    200, 201, 202 -> {
                        loadingDialog.dismiss()
                        // The nullable cast means a missing body stores a null user instead of
                        // throwing.
                        SharedPreferencesManager.setUserInfo(this, response.response as User?)
                        RequirementsHelper.fixCriticalIssue(this, this.resources.getString(R.string.default_notification_channel_id), false)
                        registerToken(activity)
                    }
                    401, 403 -> {
                        loadingDialog.dismiss()
                        LogoutProcess(this).doLogout()
                    }
                    // No explicit dismiss is needed here because errorMessageDialog dismisses the
                    // loading dialog itself.
                    null -> {
                        val title = resources.getString(R.string.authentication_failure)
                        val message = response.message!!

                        errorMessageDialog(title, message)
                    }
                    else -> {
                        loadingDialog.dismiss()
                        val title = resources.getString(R.string.authentication_failure)
                        val message = response.message!!

                        errorMessageDialog(title, message)
                    }
                }
            }
        }
    }

    private fun errorMessageDialog(title: String, message: String) {
        // Dismissing first keeps the loading dialog from staying under the error dialog.
        loadingDialog.dismiss()

        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(resources.getString(R.string.ok_label)) { dialog, _ -> dialog.cancel() }
        val alertDialog = builder.create()
        alertDialog.setTitle(title)
        alertDialog.show()
    }

    private fun errorMessageToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // Checking FCM registration (if not existent)
    fun registerToken(act: AppCompatActivity) {
        this.activity = act
        loadingDialog.show()

        // When offline, the flow stops with a toast and no navigation, leaving the user on the
        // current screen.
        if (!InternetCheck.isOnline(this)) {
            loadingDialog.dismiss()

            errorMessageToast(resources.getString(R.string.no_internet_connection))
            return
        }

        // The token request is asynchronous; on failure it only logs and dismisses, so no
        // registration or navigation follows.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                loadingDialog.dismiss()
                Log.w("PA_FSR", "FCM getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result ?: return@addOnCompleteListener
            Log.d("PA_FSR", "FCM Tokkieee: $token")
            val getToken = SharedPreferencesManager.getFCMToken(this)
            val getDeviceId = SharedPreferencesManager.getUserDeviceId(this)
            val appRelease = SharedPreferencesManager.getAppReleaseVersion(this)

            // A registration below shows the dialog again until its reply arrives.
            loadingDialog.dismiss()
            // Registration runs when the fetched token differs from the stored one or no device id
            // is stored (0). For example, stored "a" and fetched "b" registers with
            // forceExpireSession true.
            if (getToken != token || getDeviceId == 0) {
                val mobileDeviceParams = createMobileDeviceToken(token, true)
                registerMobileDevice(mobileDeviceParams, true)
            } else {
                // The stored release is written as VERSION_NAME only after a successful registration,
                // so a device with an unchanged token registers once more for this release and
                // then goes straight to navigation. A null stored release throws here.
                if (appRelease!!.isEmpty() || appRelease != BuildConfig.VERSION_NAME) {
                    val mobileDeviceParams = createMobileDeviceToken(token, true)
                    registerMobileDevice(mobileDeviceParams, true)
                } else {
                    Log.d("Salida release", appRelease)
                    goToRecentIncidentsActivity()
                }
            }
        }

    }

    // Stores the FCM token and builds the device registration payload
    private fun createMobileDeviceToken(token: String, forceExpireSession: Boolean): RegisterMobileDevice {
        // The token is saved before the request is sent. If registration then fails, the next
        // registerToken sees a matching token and registers again only through the device id or
        // release checks.
        SharedPreferencesManager.setFCMToken(this, token)
        // Throws if no app UUID has been stored.
        val getAppUUID = SharedPreferencesManager.getAppUUID(this)!!

        val systemVersion = Build.VERSION.RELEASE
        val brand = Build.BRAND
        val model = Build.MODEL
        val sdkVersion = Build.VERSION.SDK_INT

        // Arguments are positional, so their order must match the RegisterMobileDevice
        // constructor; the platform is fixed to "android" and the SDK level is sent as a string.
        return RegisterMobileDevice(
                token, BuildConfig.APPLICATION_ID,
                getAppUUID, systemVersion, BuildConfig.VERSION_NAME,
                "android", brand, model, sdkVersion.toString(), forceExpireSession
        )
    }

    internal fun registerMobileDevice(mobileDevice: RegisterMobileDevice, forceExpireSession: Boolean) {
        // Only true overwrites the payload field. Retries pass false, but the payload built by
        // createMobileDeviceToken keeps the true it was created with.
        if (forceExpireSession) {
            mobileDevice.forceExpireSession = forceExpireSession
        }
        loadingDialog.show()

        if (!InternetCheck.isOnline(this)) {
            loadingDialog.dismiss()

            errorMessageToast(resources.getString(R.string.no_internet_connection))
            return
        }

        RestApiService(this).registerMobileDevice(mobileDevice) { response: APIResponse ->
            response.let {
                loadingDialog.dismiss()
                // A null code, with no HTTP status, is handled before the when and offers the
                // retry dialog.
                if (it.code == null) {
                    showModalForRegisterDeviceFailure(mobileDevice)
                    return@let
                }
                when (it.code) {
                    200, 201, 202 -> {
                        Log.d("PA_FSR", "DeviceRegister $response")
                        // setDeviceId also navigates, so the next screen starts before the release
                        // version is written; the write still happens in this same callback.
                        val currentDeviceId = (response.response as RegisterMobileDeviceResponse).id
                        setDeviceId(currentDeviceId)
                        SharedPreferencesManager.setAppReleaseVersion(this, BuildConfig.VERSION_NAME)
                    }
                    403 -> {
                        LogoutProcess(this).doLogout()
                    }
                    401 -> {
                        // An expired access token is refreshed, and registration is retried with
                        // the same payload.
                        refreshToken(mobileDevice, forceExpireSession, this)
                    }
                    else -> {
                        showModalForRegisterDeviceFailure(mobileDevice)
                    }
                }
            }
        }
    }

    private fun refreshToken(mobileDevice: RegisterMobileDevice, forceExpireSession: Boolean, context: Context) {
        // The refresh call runs on the IO dispatcher without blocking the main thread. The result
        // is then handled on the main thread.
        activity.lifecycleScope.launch {
            // Credentials are read before switching dispatchers; only the network call runs on IO.
            val userCredentials = SharedPreferencesManager.getUserCredentials(context)
            val response = withContext(Dispatchers.IO) {
                refreshTokenAttempt(userCredentials.refreshToken, context)
            }

            when (response.code) {
                200, 201, 202 -> {
                    // On 2xx the body is expected to be a LoginResponse; the new credentials
                    // replace the stored ones before the retry.
                    val data = response.response as LoginResponse

                    SharedPreferencesManager.setUserCredentials(context, data)
                    registerMobileDevice(mobileDevice, false)
                }
                401, 403 -> {
                    LogoutProcess(context).doLogout()
                }
                else -> {
                    showModalForRegisterDeviceFailure(mobileDevice)
                }
            }
        }
    }

    /**
     * Suspends and is called only inside withContext(Dispatchers.IO) from refreshToken.
     */
    internal suspend fun refreshTokenAttempt(refreshToken: String, context: Context): APIResponse {
        return RestApiService(context).doRefreshToken(refreshToken)
    }

    internal fun showModalForRegisterDeviceFailure(mobileDevice: RegisterMobileDevice) {
        // The dialog cannot be cancelled, so the user must choose Retry, which registers again, or
        // Logout. The second setMessage replaces the first, so the body shows the retry-or-logout
        // text.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.unable_to_register_device))
                .setCancelable(false)
                .setTitle(resources.getString(R.string.unable_to_register_device))
                .setMessage(resources.getString(R.string.try_again_logout))
                .setPositiveButton(resources.getString(R.string.retry_lbl)) { _, _ ->
                    registerMobileDevice(mobileDevice, false)
                }.setNegativeButton(resources.getString(R.string.settings_logout)) { _, _ ->
                    LogoutProcess(this).doLogout()
                }
        val alertDialog = builder.create()
        alertDialog.setTitle(resources.getString(R.string.unable_to_register_device))
        alertDialog.show()
    }

    private fun setDeviceId(id: Int) {
        // Storing the id means a later registerToken with an unchanged token and release skips
        // registration.
        SharedPreferencesManager.setUserDeviceId(this, id)

        goToRecentIncidentsActivity()
    }

    private fun goToRecentIncidentsActivity() {
        // The stored permissions flag picks the destination, and finishAffinity finishes the
        // calling activity and those below it in its task, so Back does not return to login.
        if (SharedPreferencesManager.isPermissionsReady(this)) {
            startActivity(Intent(this, NavigationActivity::class.java))
            activity.finishAffinity()
        } else{
            startActivity(Intent(this, ActivityPermissions::class.java))
            activity.finishAffinity()
        }
    }
}
