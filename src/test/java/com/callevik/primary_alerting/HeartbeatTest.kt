/*
 * Tests the periodic heartbeat: the alarm set by HeartbeatReceiver reaches HeartbeatHelper, which
 * sends the battery level to the device record and may renew the access token. Each test starts
 * logged in with device 900 registered on the test server and stored as the user's device id, so
 * every heartbeat is a PUT to that device's path. The helpers move two stored clocks, the
 * credentials' creation time and the last heartbeat time, which decide whether a beat is sent and
 * whether the token is renewed. Requests are counted from the server's "METHOD /path" log.
 */
package com.callevik.primary_alerting

import alertingserver.Device
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import com.callevik.primary_alerting.helpers.HeartbeatHelper
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.receivers.HeartbeatReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 20: the heartbeat (alarm -> HeartbeatReceiver -> HeartbeatHelper) and its rules. */
class HeartbeatTest : AppTest() {
    private val deviceId = 900
    /**
     * Server requests are logged as "METHOD /path" strings, so heartbeats are counted by exact
     * match with this one.
     */
    private val put = "PUT /api/v2/mobile_devices/$deviceId"
    /**
     * Read afresh on every use, so assertions see the server's current record for the device.
     */
    private val device get() = server.devices[deviceId]!!
    private fun puts() = server.requests.count { it == put }
    /**
     * Counts every token request, the one made by logIn as well as any renewal.
     */
    private fun refreshes() = server.requests.count { it == "POST /oauth/token" }

    @Before
    fun registeredDevice() {
        logIn()
        server.devices[deviceId] = Device(id = deviceId, userId = 101, token = "push", uuid = "uuid")
        SharedPreferencesManager.setUserDeviceId(context, deviceId)
        // A fixed capacity of 77 lets the first test check that the battery level reaches the
        // server unchanged.
        shadowOf(context.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
    }

    /** Credentials that expire the given number of hours from now. */
    private fun expiringIn(hours: Int) {
        val c = SharedPreferencesManager.getUserCredentials(context)
        // Shifts createdAt so that createdAt + expiresIn lands the given hours ahead; with hours
        // 23 and expiresIn 7200, createdAt becomes now + 82800 - 7200, and expiry falls at now +
        // 82800 seconds.
        SharedPreferencesManager.setUserCredentials(context,
            c.copy(createdAt = (System.currentTimeMillis() / 1000).toInt() + hours * 3600 - c.expiresIn))
    }

    /**
     * The last heartbeat is stored as epoch seconds in a string, set the given number of seconds
     * in the past.
     */
    private fun lastBeat(secondsAgo: Long) =
        SharedPreferencesManager.setCacheLastHeartbeat(context, (System.currentTimeMillis() / 1000 - secondsAgo).toString())

    @Test
    fun alarmSendsBatteryHeartbeatAndRefreshesTokenDueWithinADay() {
        // Twenty-three hours left is inside the one-day window, so this beat must also renew the
        // token.
        expiringIn(23)
        val old = SharedPreferencesManager.getUserCredentials(context)
        HeartbeatReceiver().setTimer(context)
        // Sending the scheduled alarm's PendingIntent drives the receiver the way the system would
        // when the timer fires.
        shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send()
        waitUntil("heartbeat stored") { SharedPreferencesManager.getCacheLastHeartbeat(context) != null }
        assertEquals(77, device.batteryLevel)
        val renewed = SharedPreferencesManager.getUserCredentials(context)
        assertNotEquals(old.accessToken, renewed.accessToken)
        // The renewed token must be one the server issued, not only a changed local value.
        assertEquals(renewed.accessToken, server.tokens[renewed.accessToken]?.accessToken)
    }

    @Test
    fun heartbeatAtMostEveryNineMinutes() {
        // 530 seconds is under the nine-minute limit of 540, so neither the receiver nor a direct
        // doHeartbeat call may send anything.
        lastBeat(8 * 60 + 50)
        HeartbeatReceiver().onReceive(context, Intent())
        HeartbeatHelper().doHeartbeat(context)
        settle(300)
        assertEquals(0, puts())
        // 545 seconds is past the limit, so this time one beat goes out.
        lastBeat(9 * 60 + 5)
        HeartbeatReceiver().onReceive(context, Intent())
        waitUntil("heartbeat") { device.lastHeartbeatAt != null }
        waitUntil("stored") { SharedPreferencesManager.getCacheLastHeartbeat(context)!!.toLong() > System.currentTimeMillis() / 1000 - 60 }
        // The beat just stored resets the clock, so an immediate second alarm is held back and the
        // count stays at one.
        HeartbeatReceiver().onReceive(context, Intent())
        settle(300)
        assertEquals(1, puts())
    }

    @Test
    fun tokenRefreshedOnlyWithinADayOfExpiryAndKeptWhenRefused() {
        // A beat just recorded holds back the PUT, yet the token check still runs, as the counts
        // below show.
        lastBeat(0)
        // Twenty-five hours left is outside the one-day window, so no renewal is asked for.
        expiringIn(25)
        HeartbeatHelper().doHeartbeat(context)
        assertEquals(1, refreshes()) // only the login
        expiringIn(23)
        val kept = SharedPreferencesManager.getUserCredentials(context)
        // The server answers the next token request with 500, so the renewal is refused.
        server.failNext["POST /oauth/token"] = 500
        HeartbeatHelper().doHeartbeat(context)
        assertEquals(2, refreshes())
        // A refused renewal leaves the stored credentials exactly as they were.
        assertEquals(kept, SharedPreferencesManager.getUserCredentials(context))
    }

    @Test
    fun failureNoticeOncePerOutageThenRecoveryNotice() {
        val manager = context.getSystemService(NotificationManager::class.java)
        val failed = context.getString(R.string.heartbeat_failure_title)
        val recovered = context.getString(R.string.heartbeat_recovered_title)
        // One beat, answered with success or a forced 500, returning the titles of the
        // notifications it alone produced.
        fun beat(fail: Boolean): List<String?> {
            // Removing earlier notifications makes the returned list hold only what this beat
            // posted.
            manager.cancelAll()
            if (fail) server.failNext[put] = 500
            // Clearing the last heartbeat keeps the nine-minute limit from holding back this beat.
            SharedPreferencesManager.setCacheLastHeartbeat(context, null)
            // Failures 10 minutes apart, so each one is recorded.
            val before = SharedPreferencesManager.getLastErrorHeartbeatTimestamp(context)
            // A value below zero is left as it is; for example 1_000_000 becomes 400_000.
            val errorAt = if (before >= 0) before - 600_000 else before
            SharedPreferencesManager.setLastErrorHeartbeatTimestamp(context, errorAt)
            HeartbeatReceiver().onReceive(context, Intent())
            waitUntil("heartbeat answered") {
                // A failure is known to be handled once the error timestamp moves past the value
                // set above; a success once a heartbeat time is stored.
                if (fail) SharedPreferencesManager.getLastErrorHeartbeatTimestamp(context) > errorAt
                else SharedPreferencesManager.getCacheLastHeartbeat(context) != null
            }
            return shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        }
        assertEquals(listOf(failed), beat(fail = true))
        // The second failure in a row belongs to the same outage, so no new notice is posted.
        assertEquals(listOf<String>(), beat(fail = true))
        assertEquals(listOf(recovered), beat(fail = false))
        assertEquals(listOf<String>(), beat(fail = false))
        // After a recovery a new failure starts a new outage and is announced again.
        assertEquals(listOf(failed), beat(fail = true))
    }
}
