/*
 * Handles the Knox hard-key report broadcast and turns a press of key 1015 into an "acknowledged"
 * response to the current incident. On a press it stops the SoundNotification service and clears
 * the cached active incident. It then checks the cached response alerts for the current incident,
 * which must still be pending and inside its response deadline. If so, it calls the API. The two
 * chained API callbacks then mark the stored alert as acknowledged, fetch the fresh incident, and
 * replace it in the local list. Finally they show a confirmation notification and briefly wake the
 * screen.
 */
package com.callevik.primary_alerting.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.helpers.ListHelper
import com.callevik.primary_alerting.helpers.NotificationUtils
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.models.RespondIncidentStatus
import com.callevik.primary_alerting.services.SoundNotification
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

class KnoxXcoverButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

        Log.d("PA_FSR", "1) XCover Pro receiver orange button start")
        if (intent == null) return
        Log.d("PA_FSR", "2) Intent is not null")
        val action = intent.action
        if (action.equals("com.samsung.android.knox.intent.action.HARD_KEY_REPORT")) {
            if ("com.samsung.android.knox.intent.action.HARD_KEY_REPORT" == action) {
                val keyCode = intent.extras?.get("com.samsung.android.knox.intent.extra.KEY_CODE")
                val state =
                    intent.extras?.get("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE")

                Log.d("PA_FSR", "3) Hardware pressed $keyCode")
                // The extra is read untyped and compared with the Int 1, so any other value,
                // including null, is logged and treated as released.
                Log.d("PA_FSR", "4) State of pressure: ${if (state == 1) "PRESSED" else "RELEASED"}")
                // Only key code 1015 continues; reports for other keys end here.
                if (keyCode != 1015) return
                val isPressed = state == 1
                // Releases are ignored, so one physical press acts once, on the down event.
                if (isPressed) {
                    Log.d("PA_FSR", "5) Stop any sounds if problem understaffing will cause to sound again")
                    stopSoundNotification(context!!)
                    SharedPreferencesManager.removeCacheActiveIncident(context)
                    mainProcessValidateData(context)
                }
            }
        }
    }

    /**
     * Returns the NotificationUtils it built so updateLocalIncidentResponse can reuse it to post
     * the next notification.
     */
    private fun stopSoundNotification(context: Context): NotificationUtils {
        val notificationUtils = NotificationUtils(context)
        if (notificationUtils.isMyServiceRunning(SoundNotification::class.java)) {
            val intent = Intent(context, SoundNotification::class.java)
            context.stopService(intent)
        }
        return notificationUtils
    }

    private fun mainProcessValidateData(context: Context) {
        val responseAlerts = SharedPreferencesManager.getResponseAlerts(context)
        // With no cached alerts, or when none has the current incident id, nothing is sent.
        if (responseAlerts.isEmpty()) return
        val currentIncidentId = SharedPreferencesManager.getCurrentIncidentId(context)
        var incidentToReview =
            responseAlerts.find {
                it.id == currentIncidentId
            }
                    ?: return
        // An alert without a deadline cannot be timed, so the cached active incident is cleared
        // and the flow stops.
        if (incidentToReview.canRespondUntil == null) {
            SharedPreferencesManager.removeCacheActiveIncident(context)
            return
        }
        SharedPreferencesManager.getUserInfo(context)
        val canRespondUntil = incidentToReview.canRespondUntil
        // The pattern expects a numeric offset such as +0000. parse throws ParseException on text
        // that does not match it.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

        var date = formatter.parse(
                canRespondUntil
        )
        // Converting to a zone changes only how the time is shown. Duration.between below compares
        // the underlying instants.
        val incidentResponseTime = Instant.ofEpochMilli(date.time)
                .atZone(
                        ZoneId.of("Europe/London")
                )
        val momentNow = Instant.now()
        val nowTime = momentNow.atZone(ZoneId.of("Europe/London"))

        if (incidentToReview.status != "pending") {
            Log.d("PA_FSR", "6) Incident is already responded FINISHING")
            return
        }
        Log.d("PA_FSR", "6) Incident has response time: $incidentResponseTime")
        Log.d("PA_FSR", "7) Current response time: $nowTime")
        Log.d("PA_FSR", "8) Difference of times (mins) ${Duration.between(nowTime, incidentResponseTime).toMinutes()}")
        // toMinutes truncates toward zero, so 59 seconds left gives 0 and counts as expired, while
        // 61 seconds left gives 1 and proceeds.
        if (Duration.between(nowTime, incidentResponseTime).toMinutes() <= 0) {
            SharedPreferencesManager.removeCacheActiveIncident(context)
            return
        }

        Log.d("PA_FSR", "9) Before API call to acknowledge response ")
        val data =
                RespondIncidentStatus(
                        "acknowledged",
                        "smartphone_app"
                )
        respondToIncident(
                context,
                "ACCEPT_CALL",
                incidentToReview.id,
                incidentToReview.incidentResponseId,
                data
        )
    }

    private fun respondToIncident(
            context: Context,
            action: String,
            incidentId: Int,
            incidentResponseId: Int,
            data: RespondIncidentStatus
    ) {
        RestApiService(context)
                .confirmIncidentRespondStatus(
                        incidentId,
                        incidentResponseId,
                        data
                ) {
                    // Only HTTP 200 counts as success; any other code, or a null code, only logs
                    // and leaves the local data unchanged.
                    if (it.code != null && it.code == 200) {
                        updateResponseAlertsStatus(context)

                        Log.d("PA_FSR", "10) After API call to respond incident NOT ERROR")
                        // The fresh incident is fetched only after the server has accepted the
                        // status change.
                        this.updateCloudIncidentResponse(context, action, incidentId)
                    } else {
                        Log.d("PA_FSR", "10) After API call to acknowledged response ERROR")
                        Log.d("PA_FSR", "11) Error ${it.message}")
                    }
                }
    }

    /**
     * Marks the alert for the stored current incident id, read when the callback runs, rather than
     * the incidentId sent to the server. The !! throws if no current id is stored.
     */
    fun updateResponseAlertsStatus(context: Context) {
        val currentIncidentId = SharedPreferencesManager.getCurrentIncidentId(context)
        SharedPreferencesManager.updateResponseAlert(context, currentIncidentId!!, "acknowledged")
    }

    /**
     * Runs last in the chain. It swaps in the server's copy of the incident and clears the
     * active-incident cache before replacing the alarm sound with a confirmation notification.
     */
    private fun updateLocalIncidentResponse(
            context: Context,
            action: String,
            incident: Incident
    ) {
        ListHelper.replaceIncidentInIncidentsList(context, incident)
        SharedPreferencesManager.removeCacheActiveIncident(context)
        Log.d("PA_FSR", "12) After API updating list of local incidents response NOT ERROR")
        // Stop previous notification
        val notificationUtils = stopSoundNotification(context)
        // Show notification
        notificationUtils.showNotificationConfirmationAttendance(
                "ACCEPT_CALL", incident.body, incident.id
        )

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenOn = powerManager.isInteractive
        // The screen is only woken when it is off. The wake lock's 3000 ms timeout releases it
        // without an explicit release call.
        if (!isScreenOn) {
            val wl = powerManager.newWakeLock(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, "myApp:notificationLock")
            wl.acquire(3000)
        }


    }

    private fun updateCloudIncidentResponse(
            context: Context,
            action: String,
            incidentId: Int
    ) {
        RestApiService(context)
                .getIncidentById(
                        incidentId
                ) {
                    if (it.code != null && it.code == 200) {
                        Log.d("PA_FSR", "11) After API call to update recent incident NOT ERROR")
                        // A 200 result's response is cast to Incident; a different type there
                        // throws ClassCastException.
                        val incidentData = it.response as Incident
                        this.updateLocalIncidentResponse(context, action, incidentData)
                    } else {
                        Log.d(
                                "PA_FSR",
                                "11) After API call to update recent incident response ERROR"
                        )
                        Log.d("PA_FSR", "12) Error ${it.message}")
                    }
                }
    }

}
