package com.callevik.primary_alerting.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.adapters.IncidentDetailTabPagerAdapter
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.databinding.ActivityLockscreenBinding
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.models.ResponseAlerts
import com.callevik.primary_alerting.receivers.NotificationActionReceiver
import com.google.android.material.tabs.TabLayoutMediator
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Full-screen intent of the alert notification. It carries no extras, so the alert shown is the
 * current one: the stored current incident id and its stored response alert. Accept and decline
 * go through NotificationActionReceiver, exactly as the notification's own buttons do.
 */
class ActivityLockscreen : AppCompatActivity() {

    private lateinit var binding: ActivityLockscreenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        supportActionBar?.hide()
        binding = ActivityLockscreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val currentIncidentId = SharedPreferencesManager.getCurrentIncidentId(this)
        val alert = SharedPreferencesManager.getResponseAlerts(this)
            .lastOrNull { it.id == currentIncidentId }
        if (alert == null) {
            finish()
            return
        }
        showResponseButtons(alert)
        loadIncident(currentIncidentId)
    }

    /**
     * Accept and decline are offered only while the alert is pending and its answer time has not
     * passed, in the format FMService stores it.
     */
    private fun showResponseButtons(alert: ResponseAlerts) {
        val canRespond = alert.status == "pending" &&
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(alert.canRespondUntil).after(Date())
        binding.layoutConfirmationButtons.visibility = if (canRespond) View.VISIBLE else View.GONE
        binding.txtIncidentDetailNoLongerResponse.visibility =
            if (canRespond) View.GONE else View.VISIBLE
        binding.btnIncidentAccept.setOnClickListener { respond("ACCEPT_CALL", alert) }
        binding.btnIncidentDecline.setOnClickListener { respond("REJECT_CALL", alert) }
    }

    /**
     * Sends the same broadcast as the notification's accept/reject action, then leaves.
     */
    private fun respond(action: String, alert: ResponseAlerts) {
        sendBroadcast(Intent(this, NotificationActionReceiver::class.java).apply {
            this.action = action
            putExtra("incident_response_id", alert.incidentResponseId)
            putExtra("incident_id", alert.id)
        })
        finish()
    }

    /**
     * The incident is read from the server, or from the cached list when that fails.
     */
    private fun loadIncident(incidentId: Int) {
        RestApiService(this).getIncidentById(incidentId) { response ->
            val incident = if (response.code == 200) response.response as Incident
            else SharedPreferencesManager.getCacheIncidents(this)?.firstOrNull { it.id == incidentId }
            if (incident == null) {
                Toast.makeText(this, resources.getString(R.string.unable_to_refresh_incident),
                    Toast.LENGTH_LONG).show()
                return@getIncidentById
            }
            if (!isFinishing) showIncident(incident)
        }
    }

    /**
     * Body, report flag and the responders/close tabs, as IncidentDetailFragment shows them. The
     * close tab appears only once the user has answered.
     */
    private fun showIncident(incident: Incident) {
        binding.txtDetailIncidentBody.text = incident.body
        binding.txtReportInciden.visibility =
            if (incident.type == "incident_report") View.VISIBLE else View.GONE

        binding.inciDetailsViewPager.adapter = IncidentDetailTabPagerAdapter(this, incident)
        binding.inciDetailsViewPager.isUserInputEnabled = false
        TabLayoutMediator(binding.inciDetailsTabLayout, binding.inciDetailsViewPager, false, false) { tab, position ->
            tab.text = resources.getString(
                if (position == 0) R.string.incident_details_tab_responders
                else R.string.incident_details_tab_close)
        }.attach()

        val userId = SharedPreferencesManager.getUserInfo(this).id
        val myStatus = incident.responses.firstOrNull { it.userId == userId }?.status
        binding.inciDetailsTabLayout.getTabAt(1)!!.view.visibility =
            if (myStatus == "acknowledged" || myStatus == "rejected") View.VISIBLE else View.GONE
    }
}
