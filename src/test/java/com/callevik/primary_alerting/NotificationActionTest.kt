/*
 * Tests the accept and reject buttons on an alert notification for incident 201. Setup logs in,
 * grants permissions, caches the incident list, receives the alert, reports SoundNotification as a
 * running service, and records every MediaPlayer that gets created. tap finds the notification
 * action whose PendingIntent carries the given action string, sends it, and drains the main
 * looper. Each test then follows the answer through local preferences, the fake server, the
 * notification's channel and text, the sounds played in order, and the music volume.
 */
package com.callevik.primary_alerting

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Looper
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.services.SoundNotification
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Job 17: accepting or rejecting an alert from its notification (NotificationActionReceiver). */
class NotificationActionTest : AppTest() {
    /**
     * This is a getter, so every access fetches the current shadow instead of holding one copy.
     */
    private val notificationManager get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * JUnit makes a new test instance for each test, so this list starts empty each time and fills
     * in creation order.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Gives the raw resource of each player in the order it was created, so a test can compare the
     * exact sound sequence.
     */
    private val sounds get() = players.map { it.sourceResId }

    @Before
    fun receiveAlertWithListCached() {
        logIn()
        grantAlertPermissions()
        cacheIncidentList()
        receiveAlert(201)
        // Listing SoundNotification as a running service means the alert sound looks active, so
        // stopping it on accept can be observed.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
            .apply { service = ComponentName(context, SoundNotification::class.java) }))
        // Registered before any action runs, so the confirmation sound and any read-out player are
        // both captured.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    /** Taps the notification's button for this action. */
    private fun tap(action: String) {
        // The notification id matches the incident id; first throws if no button carries this
        // action.
        notificationManager.getNotification(201).actions.first { shadowOf(it.actionIntent).savedIntent.action == action }.actionIntent.send()
        // Idling runs the broadcast and whatever it posted to the main looper before the
        // assertions read state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Response 301 is this user's answer to incident 201 on the fake server.
     */
    private fun answerOnServer() = server.incidents[201]!!.responses.first { it.id == 301 }

    @Test
    fun acceptStopsSoundSendsAnswerAndConfirms() {
        tap("ACCEPT_CALL")
        // Accepting stops the alert sound service before anything else is checked.
        assertEquals(SoundNotification::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        // last() reads the newest stored answer, which is already updated locally before the
        // server replies.
        assertEquals("acknowledged", SharedPreferencesManager.getResponseAlerts(context).last().status)
        // A switch to the confirm channel shows that the confirmation replaced the alert
        // notification.
        waitUntil("confirmation shown") { notificationManager.getNotification(201).channelId == "com.callevik.primary_alerting.confirm_new" }
        assertEquals(listOf("acknowledged", "smartphone_app"), answerOnServer().let { listOf(it.status, it.channel) })
        val cached = SharedPreferencesManager.getCacheActiveIncident(context)
        assertEquals("acknowledged", cached.responses.first { it.id == 301 }.status)
        // The answer is written both into the cached active incident and into that incident inside
        // the cached list.
        assertEquals("acknowledged", SharedPreferencesManager.getCacheIncidents(context).first { it.id == 201 }.responses.first { it.id == 301 }.status)
        assertEquals(context.getString(R.string.notification_attendance_confirmed),
            shadowOf(notificationManager.getNotification(201)).contentText)
        // Exactly one sound plays: the attendance-confirmed clip and nothing else.
        assertEquals(listOf(R.raw.attendance_confirmed), sounds)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[0].state)
    }

    @Test
    fun offlineRefusedAndRejectedAnswers() {
        val network = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // The live network info is kept so the connection can be put back after the offline tap.
        val online = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        tap("ACCEPT_CALL")
        assertEquals(context.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
        // When offline the tap only shows a toast; the stored answer stays pending.
        assertEquals("pending", SharedPreferencesManager.getResponseAlerts(context).last().status)
        network.setActiveNetworkInfo(online)

        // the server refuses: the local answer stays, no confirmation
        server.failNext["PUT /api/v2/incidents/201/incident_responses/301"] = 500
        tap("ACCEPT_CALL")
        waitUntil("refused") { server.requests.contains("PUT /api/v2/incidents/201/incident_responses/301") }
        // settle gives the failure handling time to finish after the refused request is seen.
        settle(300)
        assertEquals("acknowledged", SharedPreferencesManager.getResponseAlerts(context).last().status)
        assertEquals("pending", answerOnServer().status)
        // After the refusal the notification stays on the alert channel, so the user can still
        // answer.
        assertEquals("com.callevik.primary_alerting_new", notificationManager.getNotification(201).channelId)

        // Rejecting still works after a refused accept, and this time the server accepts it.
        tap("REJECT_CALL")
        waitUntil("rejection shown") { notificationManager.getNotification(201).channelId == "com.callevik.primary_alerting.confirm_new" }
        assertEquals("rejected", SharedPreferencesManager.getResponseAlerts(context).last().status)
        assertEquals("rejected", answerOnServer().status)
        assertEquals(context.getString(R.string.notification_attendance_rejected),
            shadowOf(notificationManager.getNotification(201)).contentText)
        assertEquals(listOf(R.raw.attendance_rejected), sounds)
    }

    @Test
    fun eachNotificationAnswersItsOwnIncident() {
        // An alert for another incident arrives before the first is answered.
        receiveAlert(202, mapOf("expiration_time" to server.alertPayload(201, "anna@example.test")["expiration_time"]!!))
        tap("ACCEPT_CALL")
        waitUntil("answer sent") { answerOnServer().status == "acknowledged" }
        val alerts = SharedPreferencesManager.getResponseAlerts(context)
        // The answer list can hold several entries per incident, so the newest one per id is read;
        // only 201 changes.
        assertEquals(listOf("acknowledged", "pending"), listOf(201, 202).map { id -> alerts.last { it.id == id }.status })
    }

    @Test
    fun answeredIncidentMissingFromCacheIsAddedFirst() {
        val others = SharedPreferencesManager.getCacheIncidents(context).filter { it.id != 201 }
        // Incident 201 is removed from the cached list before it is answered.
        SharedPreferencesManager.setCacheIncidents(context, others)
        tap("ACCEPT_CALL")
        waitUntil("cached") { SharedPreferencesManager.getCacheIncidents(context).any { it.id == 201 } }
        // The answered incident goes in front of the remaining ones, and their order stays the
        // same.
        assertEquals(listOf(201) + others.map { it.id }, SharedPreferencesManager.getCacheIncidents(context).map { it.id })
    }

    @Test
    fun readOutKeepsMutedSoundRaisedUntilItEnds() {
        val audio = context.getSystemService(AudioManager::class.java)
        fun music() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        SharedPreferencesManager.setReadIncidentOutLoud(context, true)
        // Music volume 0 means the device is muted at the start.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val speech = "${url}speech/201.mp3"
        // Giving incident 201 a speech URL makes a read-out follow the confirmation sound.
        server.incidents[201]!!.messageToSpeechUrl = speech
        tap("ACCEPT_CALL")
        waitUntil("confirmation sound") { players.size == 1 }
        // Finishing the confirmation sound starts the read-out as a second player.
        players[0].invokeCompletionListener()
        waitUntil("read-out") { players.size == 2 }
        // While the read-out plays, the volume is raised above zero.
        assertTrue(music() > 0)
        players[1].invokeCompletionListener()
        // When the read-out completes, the volume goes back to the muted level.
        assertEquals(0, music())

        // A read-out that cannot be played restores the sound at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(speech), IOException("unreachable"))
        // A fresh alert for 201 gives the reject button a notification to act on.
        receiveAlert(201)
        tap("REJECT_CALL")
        // The player list keeps the first two, so the new confirmation sound is the third.
        waitUntil("confirmation sound") { players.size == 3 }
        assertTrue(music() > 0)
        players[2].invokeCompletionListener()
        waitUntil("read-out tried") { players.size == 4 }
        // The failing read-out is created but never completes, and the volume is back at 0 at
        // once.
        assertEquals(0, music())
    }
}
