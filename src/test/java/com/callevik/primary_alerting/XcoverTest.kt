/*
 * Checks how the app handles hard-key broadcasts while an alert for incident 201 is pending. The
 * Before setup grants DND and overlay access, logs in and caches the recent incidents. It then
 * delivers the push through FMService and waits for the delivery confirmation. Finally it marks
 * SoundNotification as running and drains the stopped-service records, so tests see only stops
 * caused by a key press. press sends the broadcast and runs the main looper; the tests check the
 * sound stop, the response PUT, the confirmation notification, and the stored alerts and
 * incidents.
 */
package com.callevik.primary_alerting

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.services.FMService
import com.callevik.primary_alerting.services.SoundNotification
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Job 21: the XCover hard key (Knox HARD_KEY_REPORT to KnoxXcoverButtonReceiver) and its filter. */
class XcoverTest : AppTest() {
    /**
     * The response PUT for response 301 of incident 201, counted to tell whether a press answered.
     */
    private val put = "PUT /api/v2/incidents/201/incident_responses/301"

    /**
     * Anna, through the permissions wizard (DND access, overlay), is alerted for incident 201 by a
     * push, with her incident list cached and the sound playing.
     */
    @Before
    fun alerted() {
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        ShadowSettings.setCanDrawOverlays(true)
        logIn()
        // The callback stores the list, and the wait below makes sure the cache exists before the
        // push arrives.
        RestApiService(context).getRecentIncidents {
            @Suppress("UNCHECKED_CAST")
            SharedPreferencesManager.setCacheIncidents(context, it.response as List<Incident>)
        }
        waitUntil("incidents cached") { SharedPreferencesManager.getCacheIncidents(context) != null }
        Robolectric.setupService(FMService::class.java)
            .onMessageReceived(RemoteMessage(server.alertPayload(201, "anna@example.test"), "push"))
        waitUntil("delivery confirmed") { server.pushNotifications.values.single().status == "delivered" }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(context, SoundNotification::class.java) }))
        // Reads stopped services until none are left, clearing any stop left from setup.
        while (shadowOf(context).nextStoppedService != null) Unit
    }

    /**
     * Defaults to key 1015 and report type 1, the combination the tests treat as a press.
     */
    private fun press(key: Int = 1015, state: Int = 1) {
        context.sendBroadcast(Intent("com.samsung.android.knox.intent.action.HARD_KEY_REPORT")
            .putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", key)
            .putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", state))
        // Broadcast receivers run on the main looper, so it is idled before any effect is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun keyPressStopsSoundAcknowledgesAndConfirms() {
        press()
        assertEquals(SoundNotification::class.java.name, shadowOf(context).nextStoppedService!!.component!!.className)
        val confirmed = context.getString(R.string.notification_attendance_confirmed)
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitUntil("confirmation notification") {
            manager.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == confirmed }
        }
        val response = server.incidents[201]!!.responses.first { it.id == 301 }
        assertEquals("acknowledged" to "smartphone_app", response.status to response.channel)
        // The PUT is followed by a fetch of the incident, whose reply the cached incident list
        // then reflects.
        assertEquals(listOf(put, "GET /api/v2/incidents/201"), server.requests.takeLast(2))
        assertEquals("acknowledged", SharedPreferencesManager.getResponseAlerts(context).single().status)
        assertEquals("acknowledged", SharedPreferencesManager.getCacheIncidents(context)
            .first { it.id == 201 }.responses.first { it.id == 301 }.status)
    }

    @Test
    fun onlyAPressOfKey1015OnAPendingUnexpiredAlertAnswers() {
        // A wrong key, a wrong report type, an already acknowledged alert and an expired alert
        // must each send nothing.
        press(key = 1016)
        press(state = 0)
        assertNull(shadowOf(context).nextStoppedService)
        val alert = SharedPreferencesManager.getResponseAlerts(context).single()
        SharedPreferencesManager.setResponseAlerts(context, listOf(alert.copy(status = "acknowledged")))
        press()
        // A time one minute in the past, in the pattern used for canRespondUntil.
        val past = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(Date(System.currentTimeMillis() - 60_000))
        SharedPreferencesManager.setResponseAlerts(context, listOf(alert.copy(canRespondUntil = past)))
        press()
        settle(300)
        assertEquals(0, server.requests.count { it == put })
        // With the original pending alert restored, one press must send exactly one PUT.
        SharedPreferencesManager.setResponseAlerts(context, listOf(alert))
        press()
        waitUntil("answer sent") { server.requests.contains(put) }
        settle(300)
        assertEquals(1, server.requests.count { it == put })
    }
}
