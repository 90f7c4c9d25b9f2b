/*
 * Shows a confirmation for the username passed in the launching intent and, when the activity is
 * opened by an fsralerting deep link, signs the user in with the link's token. onCreate fills the
 * text from the intent extra and picks a logo from the stored app environment. onResume takes the
 * token from the link, and resolveMagicLinkToken sends it to each system URL in turn, storing that
 * URL as the app environment before each request. The first response with code 200–202 is saved as
 * the user's credentials and starts the login process. If none succeeds, a dialog shows the last
 * response's message, and the stored environment is left as the last URL tried.
 */
package com.callevik.primary_alerting.activities

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.api.APIResponse
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.databinding.ActivityMagicLinkBinding
import com.callevik.primary_alerting.helpers.Constants
import com.callevik.primary_alerting.helpers.LoginProcess
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.LoginResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivityMagicLink : AppCompatActivity() {

    private lateinit var binding: ActivityMagicLinkBinding

    private val context: Context = this

    private lateinit var loadingDialog: AlertDialog

    /**
     * Set in manageIntent, which onCreate calls before anything reads it.
     */
    private lateinit var username: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeBinding()
        supportActionBar?.hide()

        manageIntent()
        initializeListeners()
        loadData()
    }

    private fun initializeBinding() {
        binding = ActivityMagicLinkBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()
        val intent = intent ?: return
        val data = intent.data ?: return

        if (data.scheme == "fsralerting") {
            // The link's token is used once: a later resume finds no data.
            intent.data = null
            resolveMagicLinkToken(data.toString().replace("fsralerting://app/login/", ""))
        }
    }

    private fun initializeListeners() {
        binding.btnBackMagicLinkLayout.setOnClickListener {
            onBackPressed()
        }
    }

    private fun loadData() {
        // The logo depends only on which environment is stored, so after a failed token attempt it
        // reflects the last system tried.
        if (SharedPreferencesManager.getAppEnvironment(context) == "https://www.alerting-uk.example") {
            binding.loginImageView.setImageResource(R.drawable.primary_alerting_color_transparent)
        } else {
            binding.loginImageView.setImageResource(R.drawable.brandweerrooster_logo)
        }
    }

    private fun manageIntent() {

        if (intent != null) {
            // A missing extra is turned into the text "null" by toString() rather than raising an
            // error.
            username = (intent.getStringExtra("USERNAME") as String?).toString()
            binding.descriptionMagicLinkSuccess.text =
                getString(R.string.description_magic_link_success, username)
        } else {
            val _tittle = resources.getString(R.string.authentication_failure)
            val _message = resources.getString(R.string.credentials_error)
            errorMessageDialog(_tittle, _message)
        }
    }

    private fun errorMessageDialog(_tittle: String, _message: String?) {

        // Checks the lateinit field first, because reading it before assignment throws.
        if (::loadingDialog.isInitialized) {
            loadingDialog.dismiss()
        }
        val builder = AlertDialog.Builder(context)
        builder.setMessage(_message)
            .setCancelable(true)
            .setPositiveButton(resources.getString(R.string.ok_label)) { dialog, _ ->
                dialog.cancel()
            }
        val alertDialog = builder.create()
        alertDialog.setTitle(_tittle)
        alertDialog.show()
    }

    private fun resolveMagicLinkToken(refreshToken: String) {
        // Runs on the main thread without blocking it until one system accepts the token or all
        // have been tried. Each request runs on the IO dispatcher.
        lifecycleScope.launch {
            lateinit var auth: APIResponse
            // Try each known system until one accepts the token
            for (url in Constants.SYSTEMS_URL_LIST) {
                // The loop waits for each request before trying the next, so systems are tried
                // strictly in list order.
                auth = withContext(Dispatchers.IO) {
                    doRefreshTokenAttempt(refreshToken, url)
                }
                // Any other code, including other 2xx codes, moves on to the next system.
                when (auth.code) {
                    200, 201, 202 -> {
                        initializeLoginProcess(auth)
                        return@launch
                    }
                }
            }

            // Reached only after every system has rejected the token; the message comes from the
            // last response.
            val _tittle = getString(R.string.authentication_failure)
            errorMessageDialog(_tittle, auth.message)
        }
    }

    private suspend fun doRefreshTokenAttempt(refreshToken: String, systemUrl: String): APIResponse {
        // Stored before the service is created for this attempt.
        SharedPreferencesManager.setAppEnvironment(context, systemUrl)
        return RestApiService(context).doRefreshToken(refreshToken)
    }

    private fun initializeLoginProcess(auth: APIResponse) {
        // The cast throws ClassCastException if the response holds any other type.
        SharedPreferencesManager.setUserCredentials(context, auth.response as LoginResponse)
        LoginProcess(context).doLogin(context as AppCompatActivity);
    }

}
