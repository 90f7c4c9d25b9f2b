package com.callevik.primary_alerting.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.databinding.ActivityMainTabNavigationBinding
import com.callevik.primary_alerting.fragments.RecentIncidentsFragment
import com.callevik.primary_alerting.fragments.SettingsFragment
import com.callevik.primary_alerting.helpers.RequirementsHelper
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Groups
import com.callevik.primary_alerting.receivers.HeartbeatReceiver

/**
 * Main screen: recent incidents and settings in R.id.container under the bottom navigation, with
 * the non-critical header and the critical and features overlays. RecentIncidentsFragment reads
 * this activity's "incidentId" extra and opens that incident.
 */
class NavigationActivity : AppCompatActivity() {

    // Public, because SettingsFragment sets the non-critical header through it.
    lateinit var binding: ActivityMainTabNavigationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainTabNavigationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_incidents -> showFragment(RecentIncidentsFragment.newInstance(null))
                R.id.navigation_settings -> showFragment(SettingsFragment())
                else -> return@setOnItemSelectedListener false
            }
            true
        }
        // onResume checks again too, for a fix made in the system settings.
        binding.btnCriticalOverlayFix.setOnClickListener {
            RequirementsHelper.fixCriticalIssue(this, getString(R.string.default_notification_channel_id), true)
            checkRequirements()
        }
        // Features are enabled on the server, not here, so the overlay can only be closed; the next
        // resume checks again.
        binding.btnFeaturesOverlayFix.setOnClickListener { binding.cvFeaturesOverlay.visibility = View.GONE }

        // A recreated activity keeps its fragments.
        if (savedInstanceState == null) showFragment(RecentIncidentsFragment.newInstance(null))

        // Logout cancels this alarm.
        HeartbeatReceiver().setTimer(this)
    }

    override fun onResume() {
        super.onResume()
        checkRequirements()
        checkEnabledFeatures()
    }

    private fun showFragment(fragment: Fragment) {
        // An open incident detail is dropped, so Back never brings it over another tab.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    /**
     * Alerts cannot reach the user while notifications are off: that is the critical issue. Other
     * warnings only fill the header.
     */
    private fun checkRequirements() {
        val critical = !RequirementsHelper.areNotificationsEnabled(this,
            getString(R.string.default_notification_channel_id))
        binding.txtCriticalOverlay.text = getString(R.string.critical_overlay_notifications_disabled)
        binding.cvCriticalOverlay.visibility = if (critical) View.VISIBLE else View.GONE

        val nonCriticalMessage: String? = RequirementsHelper.getNonCriticalWarnings(this)
        binding.txtNonCriticalHeader.text = nonCriticalMessage
        binding.cvNonCriticalHeader.visibility =
            if (nonCriticalMessage != null) View.VISIBLE else View.GONE
    }

    /**
     * Asks the server whether any of the user's groups has primary alerting among its enabled
     * features and caches the answer. The cached answer is shown meanwhile and when the call fails.
     */
    private fun checkEnabledFeatures() {
        showFeaturesOverlay()
        RestApiService(this).getGroups { response ->
            if (response.code != 200) return@getGroups
            val groups = (response.response as List<*>?).orEmpty().filterIsInstance<Groups>()
            SharedPreferencesManager.setCacheEnabledFeaturesCheckValue(this,
                groups.any { it.Features.contains("primary_alerting") })
            SharedPreferencesManager.setCacheEnabledFeaturesCheckCounter(this,
                SharedPreferencesManager.getCacheEnabledFeaturesCheckCounter(this) + 1)
            showFeaturesOverlay()
        }
    }

    private fun showFeaturesOverlay() {
        // A counter of 0 (no check since login, as logout resets it) means nothing is known yet.
        val missing = SharedPreferencesManager.getCacheEnabledFeaturesCheckCounter(this) > 0 &&
                !SharedPreferencesManager.getCacheEnabledFeaturesCheckValue(this)
        binding.txtFeaturesOverlay.text = getString(R.string.features_overlay_primary_alerting_disabled)
        binding.cvFeaturesOverlay.visibility = if (missing) View.VISIBLE else View.GONE
    }
}
