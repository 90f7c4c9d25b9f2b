/*
 * Lets the user pick one of two server environments, stores the chosen base URL through
 * SharedPreferencesManager and opens LoginActivity. onCreate inflates the layout, resolves the
 * DevicePolicyManager and a ComponentName for KnoxAdminReceiver, wires the two image buttons and
 * then calls loadPage. loadPage makes sure an app UUID exists and skips the choice when an
 * environment is already stored. onActivityResult handles request code 1: on RESULT_OK it
 * activates the license through RequirementsHelper and runs loadPage again.
 */
package com.callevik.primary_alerting.activities

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.callevik.primary_alerting.databinding.ActivityMainBinding
import com.callevik.primary_alerting.helpers.RequirementsHelper
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.receivers.KnoxAdminReceiver
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * The URL is stored before navigating, so any later loadPage call finds an environment and
     * goes straight to login.
     */
    private val btnSelectFSRHandler = View.OnClickListener {
        SharedPreferencesManager.setAppEnvironment(this@MainActivity, "https://www.alerting-uk.example")
        goToLoginActivity()
    }

    private val btnSelectBRWRHandler = View.OnClickListener {
        SharedPreferencesManager.setAppEnvironment(this@MainActivity, "https://www.alerting-nl.example")
        goToLoginActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        initializeBinding()

        // Both lateinit fields are assigned here, so reading them before onCreate runs would throw
        // UninitializedPropertyAccessException.
        mDPM = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        mDeviceAdmin = ComponentName(this, KnoxAdminReceiver::class.java)

        binding.ivFsrSelect.setOnClickListener(btnSelectFSRHandler)
        binding.ivBrwrSelect.setOnClickListener(btnSelectBRWRHandler)

        loadPage()
    }

    private lateinit var mDPM: DevicePolicyManager
    private lateinit var mDeviceAdmin: ComponentName

    private fun initializeBinding() {
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 is handled; other request codes, and result codes other than OK and
        // CANCELED, do nothing.
        when (requestCode) {
            1 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        Log.d("TEST", "Admin granted");
                        // The license is activated before loadPage runs again, and loadPage opens
                        // LoginActivity only if an environment was chosen earlier.
                        RequirementsHelper.activateLicense(this@MainActivity)
                        loadPage()
                    }
                    Activity.RESULT_CANCELED -> Log.d("TEST", "Admin rejected")
                }
            }
        }
    }

    private fun loadPage() {
        // The UUID is generated only when none is stored, so it stays the same across launches
        // once written.
        if (SharedPreferencesManager.getAppUUID(this@MainActivity) == null) {
            SharedPreferencesManager.setAppUUID(this@MainActivity, UUID.randomUUID().toString())
        }

        if (SharedPreferencesManager.getAppEnvironment(this@MainActivity) != null) {
            // The activity is not finished, so pressing back from LoginActivity returns to this
            // selection screen.
            goToLoginActivity()
        }
    }

    private fun goToLoginActivity() {
        val intent = Intent(this@MainActivity, LoginActivity::class.java)
        startActivity(intent)
    }
}
