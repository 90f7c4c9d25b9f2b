/*
 * Drives the login screen: it sets up crash reporting and a persistent app UUID, then offers two
 * ways to sign in, a username/password form and a magic-link email request, toggled by two buttons
 * that swap which layout is visible. Both paths validate their fields and check connectivity. They
 * then run on lifecycleScope, showing one shared loading dialog while each configured system URL
 * is tried in turn on the IO dispatcher. Each attempt first stores its URL as the app environment.
 * A successful password login stores the credentials and hands off to LoginProcess, and a
 * successful magic-link request opens ActivityMagicLink.
 */
package com.callevik.primary_alerting.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.callevik.primary_alerting.BuildConfig
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.api.APIResponse
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.databinding.ActivityLoginBinding
import com.callevik.primary_alerting.helpers.Constants
import com.callevik.primary_alerting.helpers.InternetCheck
import com.callevik.primary_alerting.helpers.LoginProcess
import com.callevik.primary_alerting.helpers.PermissionHandler
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.LoginResponse
import com.callevik.primary_alerting.services.LoadingService
import com.google.firebase.FirebaseApp

import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions

import java.net.HttpURLConnection
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    /**
     * Holds the activity itself, so every helper here receives the activity as its Context.
     */
    private val context: Context = this
    private lateinit var binding: ActivityLoginBinding
    /**
     * Created once in onCreate and reused: shown at the start of each network flow and dismissed
     * on every exit path, including inside errorMessageDialog.
     */
    private lateinit var loadingDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) supportActionBar?.hide()
        // The binding must be inflated before initializeListeners and loadData, which both read
        // its views.
        initializeBinding()

        // Firebase
        FirebaseApp.initializeApp(context)

        // Sentry
        SentryAndroid.init(context) { options: SentryAndroidOptions ->
            options.dsn = "https://SENTRY_DSN_KEY@sentry.example/9"
            // Drops events at DEBUG level by returning null from the hook; events at every other
            // level are sent unchanged.
            options.setBeforeSend { event: SentryEvent, _: Hint ->
                if (SentryLevel.DEBUG == event.level) return@setBeforeSend null else return@setBeforeSend event
            }
        }

        initializeListeners()
        PermissionHandler.askForPermissions(context)
        loadingDialog = LoadingService(context).create()
        // A UUID is generated only when none is stored, so after the first launch the same value
        // is kept.
        if (SharedPreferencesManager.getAppUUID(context) == null) {
            SharedPreferencesManager.setAppUUID(context, UUID.randomUUID().toString())
        }

        loadData()
    }

    private fun initializeBinding() {
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    private fun loadData() {
        binding.loginImageView.setImageResource(R.drawable.primary_alerting_color_transparent)

        // LoginProcess is asked to register the token only when credentials are already stored, so
        // a first launch skips this step.
        if (SharedPreferencesManager.getUserCredentials(context) != null) {
            val process = LoginProcess(context)
            process.registerToken(this)
        }
    }

    private fun initializeListeners() {
        binding.txtForgotPassword.setOnClickListener { selectSystemDialogForRetrievingPassword() }

        // Validation runs before the connectivity check, so a bad field still shows its toast
        // while offline.
        binding.btnLoginDoLogin.setOnClickListener {
            if (validateFieldsNormalLogin(
                    binding.txtLoginUsername.text.toString(),
                    binding.txtLoginPassword.text.toString()
                )
            ) {
                if (!InternetCheck.isOnline(context)) {
                    val messageTitle = resources.getString(R.string.authentication_failure)
                    val messageText = resources.getString(R.string.no_internet_connection)
                    errorMessageDialog(messageTitle, messageText)
                } else {
                    login()
                }
            }
        }

        binding.btnMagicLinkLogin.setOnClickListener {
            if (validateFieldsMagicLink(binding.txtMagicLinkUsername.text.toString())) {
                if (!InternetCheck.isOnline(context)) {
                    val messageTitle = resources.getString(R.string.authentication_failure)
                    val messageText = resources.getString(R.string.no_internet_connection)
                    errorMessageDialog(messageTitle, messageText)
                } else {
                    requestForMagicLinkEmail()
                }
            }
        }

        // These buttons only swap which layout is visible; text already typed into either form is
        // left as is.
        binding.btnMagicLinkLayout.setOnClickListener { changeLayoutsNormalMagicLink(true) }
        binding.btnNormalLoginLayout.setOnClickListener { changeLayoutsNormalMagicLink(false) }
    }

    private fun selectSystemDialogForRetrievingPassword() {
        // Offers one password-reset page per system, each opened in an external viewer through
        // ACTION_VIEW; the button labels come from string resources.
        val builder = AlertDialog.Builder(this)
            .setMessage(R.string.subtitle_select_service)
            .setPositiveButton(R.string.app_title_brandweerrooster) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal-one.example/users/password/new")))
            }.setNegativeButton(R.string.app_title_callevik) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal-two.example/users/password/new")))
            }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Exactly one of the two layouts is visible at a time, and GONE also removes the hidden one
     * from layout space.
     */
    private fun changeLayoutsNormalMagicLink(isMagicLinkLayout: Boolean) {
        if (isMagicLinkLayout) {
            binding.magicLinkLayout.setVisibility(View.VISIBLE)
            binding.normalLoginLayout.setVisibility(View.GONE)
        } else {
            binding.magicLinkLayout.setVisibility(View.GONE)
            binding.normalLoginLayout.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Checks run in order and stop at the first failure, which toasts a message and focuses that
     * field; e.g. an empty username reports empty rather than invalid format, and the password is
     * not checked until the username passes the Patterns.EMAIL_ADDRESS match.
     */
    private fun validateFieldsNormalLogin(username: String?, password: String?): Boolean {
        if (TextUtils.isEmpty(username)) {
            val errorMessage = resources.getString(R.string.username_empty)
            errorMessageToast(errorMessage)
            binding.txtLoginUsername.requestFocus()
            return false
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            val errorMessage = resources.getString(R.string.username_valid)
            errorMessageToast(errorMessage)
            binding.txtLoginUsername.requestFocus()
            return false
        }

        if (TextUtils.isEmpty(password)) {
            val errorMessage = resources.getString(R.string.password_empty)
            errorMessageToast(errorMessage)
            binding.txtLoginPassword.requestFocus()
            return false
        }

        return true
    }

    /**
     * Only emptiness is checked here; unlike the password form, no email-format match is applied.
     */
    private fun validateFieldsMagicLink(username: String?): Boolean {
        if (TextUtils.isEmpty(username)) {
            val errorMessage = resources.getString(R.string.username_empty)
            errorMessageToast(errorMessage)
            binding.txtMagicLinkUsername.requestFocus()
            return false
        }

        return true
    }

    /**
     * Dismisses the loading dialog first so callers can report an error whether or not it is
     * showing; the title is set on the built dialog, and the OK button just cancels it.
     */
    private fun errorMessageDialog(title: String, message: String?) {
        loadingDialog.dismiss()
        val builder = AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(resources.getString(R.string.ok_label)) { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.cancel()
            }

        val dialog = builder.create()
        dialog.setTitle(title)
        dialog.show()
    }

    private fun errorMessageToast(message: String) {
        val duration = Toast.LENGTH_LONG
        val toast = Toast.makeText(context, message, duration)
        toast.show()
    }

    private fun login() {
        lifecycleScope.launch {
            loadingDialog.show()
            // Assigned on every loop pass, so after the loop it holds the response from the last
            // system tried.
            lateinit var result: APIResponse
            val systemUrls = Constants.SYSTEMS_URL_LIST

            // Systems are tried in list order and the first 200, 201 or 202 wins; e.g. with two
            // URLs where the first returns 401 and the second 200, the second response is used,
            // and any later URLs are not tried.
            for (url in systemUrls) {
                result = withContext(Dispatchers.IO) { loginAttempt(url) }

                if (result.code == HttpURLConnection.HTTP_OK ||
                    result.code == HttpURLConnection.HTTP_CREATED ||
                    result.code == HttpURLConnection.HTTP_ACCEPTED) {
                    loadingDialog.dismiss()
                    initializeLoginProcess(result)
                    return@launch
                }
            }

            loadingDialog.dismiss()

            // If no match was found just show the failed response
            val messageTitle = resources.getString(R.string.authentication_failure)
            errorMessageDialog(messageTitle, result.message)
        }
    }

    private suspend fun loginAttempt(systemUrl: String): APIResponse {
        // The URL is stored before RestApiService is built, so the stored environment is the URL
        // of the latest attempt; after a successful loop it is the system that accepted.
        SharedPreferencesManager.setAppEnvironment(context, systemUrl)

        val restApiService = RestApiService(context)
        // The credentials are read from the form fields on every attempt rather than passed in.
        return restApiService.doLogin(
            binding.txtLoginUsername.text.toString(),
            binding.txtLoginPassword.text.toString()
        )
    }

    private fun initializeLoginProcess(auth: APIResponse) {
        // Credentials are saved before LoginProcess.doLogin runs; the payload is cast to
        // LoginResponse, and only success codes reach this method.
        SharedPreferencesManager.setUserCredentials(context, auth.response as LoginResponse)
        val process = LoginProcess(context)
        process.doLogin(this)
    }

    private fun requestForMagicLinkEmail() {
        lifecycleScope.launch {
            loadingDialog.show()
            val systemUrls = Constants.SYSTEMS_URL_LIST

            // The request is sent to every system; any failure shows that response
            for (url in systemUrls) {
                val result = withContext(Dispatchers.IO) { requestForMagicLinkEmailAttempt(url) }

                // Only exactly 200 counts as success here, so a 201 or 202 stops the loop with
                // that error, unlike the password login; e.g. with two systems, the second is
                // never contacted if the first returns 202.
                if (result.code != HttpURLConnection.HTTP_OK) {
                    loadingDialog.dismiss()
                    val messageTitle = resources.getString(R.string.authentication_failure)
                    errorMessageDialog(messageTitle, result.message)
                    return@launch
                }
            }

            // Reached only when every system returned 200.
            loadingDialog.dismiss()
            goToMagicLinkActivity()
        }
    }

    private suspend fun requestForMagicLinkEmailAttempt(systemUrl: String): APIResponse {
        // As in loginAttempt, the URL is stored as the environment before the service is built.
        SharedPreferencesManager.setAppEnvironment(context, systemUrl)

        val restApiService = RestApiService(context)
        // The application ID is sent alongside the username.
        return restApiService.doMagicLinkLogin(
            binding.txtMagicLinkUsername.text.toString(),
            BuildConfig.APPLICATION_ID
        )
    }

    private fun goToMagicLinkActivity() {
        val intent = Intent(this, ActivityMagicLink::class.java)
        // The magic-link username is passed to the next screen under the USERNAME extra.
        intent.putExtra("USERNAME", binding.txtMagicLinkUsername.text.toString())
        startActivity(intent)
    }
}
