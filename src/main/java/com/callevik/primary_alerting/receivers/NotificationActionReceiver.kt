/*
 * Handles the accept and reject buttons of incident notifications. It first stops the
 * SoundNotification service, then, if online, maps the intent action to a status. It writes that
 * status to the stored response alerts before telling the server. After the server confirms, it
 * fetches the incident again, replaces it in the local list and caches it as the active incident.
 * It then shows a confirmation notification for the chosen action.
 */
package com.callevik.primary_alerting.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.helpers.InternetCheck
import com.callevik.primary_alerting.helpers.ListHelper
import com.callevik.primary_alerting.helpers.NotificationUtils
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.models.RespondIncidentStatus
import com.callevik.primary_alerting.services.SoundNotification

class NotificationActionReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val notificationUtils =  NotificationUtils(context!!)
        // The sound is stopped before the intent is checked, so even a null or unknown intent
        // silences the alarm.
        if (notificationUtils.isMyServiceRunning(SoundNotification::class.java)) {
            val serviceIntent = Intent(context, SoundNotification::class.java)
            context.stopService(serviceIntent)
        }
        if (intent == null) return
        val action = intent.action
        // A missing extra defaults to 0, which is then used as the id in both the local update and
        // the API calls.
        val incidentId = intent.getIntExtra("incident_id", 0)
        val incidentResponseId = intent.getIntExtra("incident_response_id", 0)

        // When offline, the toast is shown and nothing is written, so the local status stays
        // unchanged.
        if (!InternetCheck.isOnline(context)) {
            Toast.makeText(context, context.resources.getString(R.string.no_internet_connection),
                    Toast.LENGTH_LONG).show()
            return
        }

        val data: RespondIncidentStatus
        // Any action other than the two button actions returns after stopping the sound, with no
        // status change or API call.
        when (action) {
            "ACCEPT_CALL" -> {
                updateResponseAlertsStatus(context, "acknowledged", incidentId)
                data = RespondIncidentStatus("acknowledged", "smartphone_app")
            }
            "REJECT_CALL" -> {
                updateResponseAlertsStatus(context, "rejected", incidentId)
                data = RespondIncidentStatus("rejected", "smartphone_app")
            }
            else -> return
        }
        this.respondToIncident(context, action, incidentId, incidentResponseId, data)
    }

    /**
     * This runs before the server call, so the stored alert keeps the new status even if the API
     * later fails.
     */
    fun updateResponseAlertsStatus(context: Context, status: String, incidentId: Int) {
        // Uses the intent's incident_id, the incident whose notification was answered.
        SharedPreferencesManager.updateResponseAlert(context, incidentId, status)
    }

    private fun respondToIncident(context: Context, action: String?, incidentId: Int, incidentResponseId: Int, data: RespondIncidentStatus) {
        RestApiService(context)
            .confirmIncidentRespondStatus(incidentId, incidentResponseId, data) {
                // Any response other than HTTP 200, including a null code, only logs, leaving the
                // local status already set in onReceive.
                if (it.code != null && it.code == 200) {
                    this.updateCloudIncidentResponse(context, action, incidentId)
                } else {
                    Log.d("PA_FSR", "Error in confirm/reject alert updating response")
                }
            }
    }

    private fun updateCloudIncidentResponse(context: Context, action:String?, incidentId: Int) {
        RestApiService(context)
            .getIncidentById(incidentId) {
                if (it.code != null && it.code == 200) {
                    val incidentData = it.response as Incident
                    this.updateLocalIncidentResponse(context, action, incidentData)
                } else {
                    Log.d("PA_FSR", "Error in confirm/reject alert obtaining incident")
                }
            }
    }

    /**
     * Unlike the Knox flow, the refreshed incident is stored as the active incident rather than
     * cleared.
     */
    private fun updateLocalIncidentResponse(context: Context, action:String?, incident: Incident) {
        ListHelper.replaceIncidentInIncidentsList(context, incident)
        SharedPreferencesManager.setCacheActiveIncident(context, incident)

        // Stop previous notification
        val notificationUtils =  NotificationUtils(context)
        // The check is repeated here because this code runs later, in the API callback, not in
        // onReceive.
        if (notificationUtils.isMyServiceRunning(SoundNotification::class.java)) {
            val serviceIntent = Intent(context, SoundNotification::class.java)
            context.stopService(serviceIntent)
        }
        // Show notification
        notificationUtils.showNotificationConfirmationAttendance(action!!, incident.body, incident.id)
    }
}
