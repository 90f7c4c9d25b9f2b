/*
 * Tests how FMService handles an incoming alert push, what happens when the push token changes,
 * and how SoundNotification plays the alert. The AppTest extensions at the top grant the
 * permissions NotificationUtils needs, hand a server payload straight to a new FMService, and
 * cache the incident list. Each test first logs in and grants permissions. It then checks what
 * FMService writes to the shared preferences, the notifications it posts, and the services and
 * activities it starts. It also checks the delivery status the server records, polling for it with
 * waitUntil and settle.
 */
package com.callevik.primary_alerting

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Vibrator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.callevik.primary_alerting.activities.ActivityLockscreen
import com.callevik.primary_alerting.activities.LoginActivity
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.helpers.Constants
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.services.FMService
import com.callevik.primary_alerting.services.SoundNotification
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import kotlin.math.ceil

/** Grants what NotificationUtils asks for before it makes its channels: DND access and overlay. */
fun AppTest.grantAlertPermissions() {
    shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
    ShadowSettings.setCanDrawOverlays(true)
}

/** Hands the stand-in server's push for this incident (to anna) to FMService, as the push service does. */
fun AppTest.receiveAlert(incidentId: Int = 201, change: Map<String, String> = emptyMap()): Map<String, String> {
    // Map plus keeps the server's payload but lets entries of change replace same-named keys, so a
    // test can corrupt a single field such as expiration_time.
    val payload = server.alertPayload(incidentId, "anna@example.test") + change
    // onMessageReceived is called directly, so its synchronous effects on preferences and
    // notifications can be asserted as soon as this returns; replies from the server still need
    // the looper run.
    Robolectric.buildService(FMService::class.java).create().get().onMessageReceived(RemoteMessage(payload, "push"))
    return payload
}

/** Caches the incident list as RecentIncidentsFragment does after login. */
fun AppTest.cacheIncidentList() {
    // The callback arrives on the main looper, so the list exists only after waitUntil has idled
    // it.
    RestApiService(context).getRecentIncidents { SharedPreferencesManager.setCacheIncidents(context, it.response as List<Incident>) }
    waitUntil("list cached") { SharedPreferencesManager.getCacheIncidents(context) != null }
}

/** Jobs 15, 16 and 18: an alert arriving through FMService, a new push token, the alert sound. */
class AlertTest : AppTest() {
    private val notificationManager get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun logInAndGrant() {
        logIn()
        // Granting comes after login and before any alert, so NotificationUtils can create the
        // channels the notification assertions look for.
        grantAlertPermissions()
    }

    /**
     * Reads the server's record of the push named by the payload's notification_id; a missing id
     * or record fails the test through the non-null assertions.
     */
    private fun delivered(payload: Map<String, String>) = server.pushNotifications[payload["notification_id"]!!.toInt()]!!.status

    @Test
    fun alertIsStoredPostedSoundedListedAndConfirmed() {
        var refreshes = 0
        // Counts local "custom-event-name" broadcasts; one alert must trigger exactly one.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { refreshes++ }
        }, IntentFilter("custom-event-name"))
        val payload = receiveAlert(201)

        assertEquals(201, SharedPreferencesManager.getCurrentIncidentId(context))
        val alert = SharedPreferencesManager.getResponseAlerts(context).last()
        assertEquals(listOf(201, "pending", 301), listOf(alert.id, alert.status, alert.incidentResponseId))
        val n = notificationManager.getNotification(201)
        assertEquals("com.callevik.primary_alerting_new", n.channelId)
        assertEquals(listOf("ACCEPT_CALL", "REJECT_CALL"), n.actions.map { shadowOf(it.actionIntent).savedIntent.action })
        assertEquals(ActivityLockscreen::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
        // nextStartedService removes the first queued start, so each later query sees only what
        // was started after it.
        val sound = shadowOf(context).nextStartedService
        assertEquals(SoundNotification::class.java.name, sound.component!!.className)
        assertEquals("full_alarm", sound.getStringExtra("SOUND_ALERT"))
        assertEquals(0.8f, sound.getFloatExtra("VOLUME_ALERT", 0f))
        // in the background on an unlocked device the app comes up as well
        assertEquals(LoginActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        waitUntil("delivery confirmed") { delivered(payload) == "delivered" }
        // Checked after delivery is confirmed, so a second broadcast sent by then would also be
        // counted.
        assertEquals(1, refreshes)
    }

    @Test
    fun expiredOrUnreadableAlertIsStoredButNotShown() {
        // "soon" cannot be read as a time. The alert is still stored as pending, but delivery must
        // stay "sent".
        val bad = receiveAlert(201, mapOf("expiration_time" to "soon"))
        assertEquals("pending", SharedPreferencesManager.getResponseAlerts(context).last().status)
        // Runs the looper for a while so a wrongly sent confirmation would have time to reach the
        // server before the check.
        settle(300)
        assertEquals("sent", delivered(bad))

        val expired = receiveAlert(202)
        assertEquals(202, SharedPreferencesManager.getCurrentIncidentId(context))
        assertEquals(listOf(202, "pending"), SharedPreferencesManager.getResponseAlerts(context).last().let { listOf(it.id, it.status) })
        // Empty covers both alerts: neither the unreadable 201 nor 202 posted anything.
        assertTrue(notificationManager.allNotifications.isEmpty())
        assertNull(shadowOf(context).nextStartedService)
        assertNull(shadowOf(context).nextStartedActivity)
        waitUntil("expired alert still confirmed") { delivered(expired) == "delivered" }
    }

    @Test
    fun nonPrimaryAlertOnLockedDeviceOnlyNotifies() {
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // With primary_alerting set to "false" the alert goes to the ".normal" channel instead of
        // "_new", and no sound service or activity starts even though the device is locked.
        receiveAlert(201, mapOf("primary_alerting" to "false"))
        assertEquals("com.callevik.primary_alerting.normal", notificationManager.getNotification(201).channelId)
        assertNull(shadowOf(context).nextStartedService)
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun newTokenRegistersDeviceOnlyWithEnvironment() {
        SharedPreferencesManager.setAppUUID(context, "install-1")
        val service = Robolectric.buildService(FMService::class.java).create().get()
        // With no environment stored, onNewToken must send no device registration; settle gives
        // any stray POST time to arrive.
        SharedPreferencesManager.setAppEnvironment(context, null)
        service.onNewToken("token-a")
        settle(300)
        assertTrue(server.requests.none { it.startsWith("POST /api/v2/mobile_devices") })

        SharedPreferencesManager.setAppEnvironment(context, url)
        service.onNewToken("token-b")
        waitUntil("device registered") { server.devices.values.any { it.token == "token-b" && it.uuid == "install-1" } }
    }

    @Test
    fun soundPlaysChosenFileAtVolumeWithVibrationUntilStopped() {
        val controller = Robolectric.buildService(SoundNotification::class.java, Intent(context, SoundNotification::class.java)
            .putExtra("SOUND_ALERT", "beeps").putExtra("VOLUME_ALERT", 0.5f)).create().startCommand(0, 1)
        val player = shadowOf(controller.get().sound)
        assertEquals(R.raw.high_beep_1min, player.sourceResId)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        val audio = context.getSystemService(AudioManager::class.java)
        // The expected level is 50 percent of the ring stream's maximum, rounded up: with a
        // maximum of 7, ceil(3.5) gives 4.
        val level = ceil(50f * audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 100).toInt()
        // All three streams must be set to that same level.
        for (stream in listOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION))
            assertEquals(level, audio.getStreamVolume(stream))
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertArrayEquals(Constants.VIBRATE_HIGH_PATTERN, vibrator.pattern)

        // Destroying the service must release the player (state END) and cancel the vibration.
        controller.destroy()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertTrue(vibrator.isCancelled)
    }
}
