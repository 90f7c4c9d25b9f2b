/*
 * Runs one heartbeat cycle. It first renews the stored credentials if they expire within a day,
 * then reports the battery level to the server once no successful heartbeat has been recorded for
 * at least 9 minutes. A success stores a timestamp in seconds and, after an outage, posts a
 * reconnection notification. A failure is throttled by a separate error timestamp in milliseconds
 * plus a no-internet flag, and the flag decides when a failure notification is posted. doHeartbeat
 * blocks its caller, so it has to run off the main thread.
 */
package com.callevik.primary_alerting.helpers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.api.APIResponse
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.models.LoginResponse
import com.callevik.primary_alerting.models.UpdateHeartbeatRequest

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Holds no fields of its own; every timestamp and flag lives in SharedPreferencesManager, so
 * separate instances of this class see the same heartbeat state.
 */
class HeartbeatHelper {

    fun doHeartbeat(context: Context) {


        // Because updateAuthentication blocks inside runBlocking, any credential refresh finishes
        // before the heartbeat check below starts.
        updateAuthentication(context)

        //Managing last heartbeat time stamp
        manageLastHeartbeat(context)


    }

    private fun manageLastHeartbeat(context: Context) {

        Log.d("PA_FSR", "Checking heartbeat turn")

        val now: Instant = Instant.now()

        if (SharedPreferencesManager.getCacheLastHeartbeat(context) != null) {

            // The cached value holds epoch seconds, written by sendHartbeat, so it is scaled to
            // milliseconds here; "1700000000" becomes 1700000000000.
            val lastHeartbeat =
                SharedPreferencesManager.getCacheLastHeartbeat(context)!!.toLong() * 1000
            val lastHeartbeatInstant: Instant = Instant.ofEpochMilli(lastHeartbeat)

            Log.d("PA_FSR", "Last heartbeat $lastHeartbeat")
            Log.d("PA_FSR", "New heartbeat ${now.toEpochMilli()}")
            Log.d(
                "PA_FSR",
                "Difference of times (mins) ${java.time.Duration.between(lastHeartbeatInstant, now).toMinutes()}"
            )

            // toMinutes truncates, so a gap of 8 minutes 59 seconds counts as 8 and sends nothing.
            // If the device clock has moved backwards, the difference is negative and nothing is
            // sent.
            if (java.time.Duration.between(lastHeartbeatInstant, now).toMinutes() >= 9) {
                sendHartbeat(context)
            }

        } else {
            // With no successful heartbeat on record, one is sent right away.
            sendHartbeat(context)
        }

    }

    private fun sendHartbeat(context: Context) {

        try {

            val userDeviceId = SharedPreferencesManager.getUserDeviceId(context)

            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

            val request = UpdateHeartbeatRequest(batteryLevel = batLevel)

            Log.d("PA_FSR", "Sending heartbeat for device id: $userDeviceId")

            val restApiService = RestApiService(context)
            // If no device id is stored, the !! throws before any request is made; the catch below
            // only logs it, so the error path with its notification is not taken.
            restApiService.sendHeartbeat(userDeviceId!!, request) { response ->

                if (response.code != null && response.code == 200) {
                    Log.d("PA_FSR", "Heartbeat was successful")

                    // Stored in seconds to match the millisecond conversion in
                    // manageLastHeartbeat.
                    val nowTimeStamp: String =
                        (System.currentTimeMillis() / 1000).toString()

                    SharedPreferencesManager.setCacheLastHeartbeat(context, nowTimeStamp)

                    // The flag is true only after manageErrorLastHeartbeat has posted a failure
                    // notice, so the reconnection notice appears once per outage, and clearing the
                    // flag lets the next outage be reported.
                    if (SharedPreferencesManager.getNoInternetConnectionHeartbeat(context) == true) {
                        SharedPreferencesManager.setNoInternetConnectionHeartbeat(context, false)
                        notificationReconnectionInHeartbeat(context)
                    }

                } else {
                    manageErrorLastHeartbeat(context)
                }
            }

        } catch (e: Exception) {
            Log.d("PA_FSR", "Exception during heartbeat: ${e.stackTrace}")
        }

    }

    /**
     * Rate-limits failure handling with its own millisecond timestamp. If the last error was at
     * time t, a failure at t+5 min does nothing, while one at t+9 min stores a new timestamp and
     * can notify.
     */
    internal fun manageErrorLastHeartbeat(context: Context) {

        Log.d("PA_FSR", "Heartbeat was not successful")

        val now: Instant = Instant.now()

        // A negative stored value takes the else branch, which records the first failure at once.
        if (SharedPreferencesManager.getLastErrorHeartbeatTimestamp(context) >= 0) {

            val lastErrorHeartbeatTimestamp = SharedPreferencesManager.getLastErrorHeartbeatTimestamp(context)
            val lastErrorHeartbeatTimestampInstant =
                Instant.ofEpochMilli(lastErrorHeartbeatTimestamp)

            Log.d("PA_FSR", "Last error heartbeat $lastErrorHeartbeatTimestamp")
            Log.d("PA_FSR", "New error heartbeat ${now.toEpochMilli()}")
            Log.d(
                "PA_FSR",
                "Difference of times (mins) ${java.time.Duration.between(lastErrorHeartbeatTimestampInstant,now).toMinutes()}"
            )

            if (java.time.Duration.between(lastErrorHeartbeatTimestampInstant,now).toMinutes() >= 9) {

                //This refresh the timeStamp too
                SharedPreferencesManager.setLastErrorHeartbeatTimestamp(context,now.toEpochMilli())

                // The notification is posted only while the flag reads false, so a failure that
                // was already reported is not reported again until a success clears the flag.
                if (SharedPreferencesManager.getNoInternetConnectionHeartbeat(context) == false) {
                    SharedPreferencesManager.setNoInternetConnectionHeartbeat(context, true)

                    //Notification
                    notificationFailureInHeartbeat(context)
                }
            }
        } else {

            Log.d("PA_FSR", "New error heartbeat ${now.toEpochMilli()}")

            SharedPreferencesManager.setLastErrorHeartbeatTimestamp(context,now.toEpochMilli())

            if (SharedPreferencesManager.getNoInternetConnectionHeartbeat(context) == false) {
                SharedPreferencesManager.setNoInternetConnectionHeartbeat(context, true)

                //Notification
                notificationFailureInHeartbeat(context)
            }
        }


    }

    /**
     * The refresh call runs on the IO dispatcher, but runBlocking keeps the calling thread waiting
     * until it completes.
     */
    private fun updateAuthentication(context: Context) {

        //This must always be executed on background thread, never in UI
        runBlocking {

            try {
                val userCredentials = SharedPreferencesManager.getUserCredentials(context)
                // Shifting now a day ahead renews credentials that expire within the next 24
                // hours. For example, with createdAt 1000 and expiresIn 3600, expiry is at 4600,
                // and any current time above 4600 - 86400 triggers the refresh.
                val now: Long = (System.currentTimeMillis() / 1000) + 86400//1 day in advance

                if (userCredentials.createdAt + userCredentials.expiresIn < now) {

                    Log.d("PA_FSR", "Requesting new token to refresh credentials")

                    //Calling refresh token API
                    val result: APIResponse = withContext(Dispatchers.IO) {
                        doRefreshTokenAttempt(userCredentials.refreshToken, context)
                    }

                    try {
                        val code: Int? = result.code
                        // Any code outside 200 to 202 leaves the stored credentials untouched, so
                        // the refresh is attempted again on the next heartbeat.
                        if (code != 200 && code != 201 && code != 202) {
                            return@runBlocking
                        }

                        // If the response is not a LoginResponse, the cast throws and the inner
                        // catch logs it without saving anything.
                        SharedPreferencesManager.setUserCredentials(
                            context,
                            result.response as LoginResponse
                        )

                    } catch (e: Exception) {
                        Log.d("PA_FSR", "Exception during heartbeat: ${e.stackTrace}")
                    }
                }

            } catch (e: Exception) {
                Log.d("PA_FSR", "Exception during heartbeat: ${e.stackTrace}")
            }

        }

    }

    /**
     * Runs only inside withContext(Dispatchers.IO) from updateAuthentication.
     */
    internal suspend fun doRefreshTokenAttempt(
        refreshToken: String,
        context: Context,
    ): APIResponse {

        val restApiService = RestApiService(context)
        return restApiService.doRefreshToken(refreshToken)

    }

    private fun notificationFailureInHeartbeat(context: Context) {

        val heartbeatFailureChannel = context.getSystemService(
            NotificationManager::class.java
        )

        //Heartbeat failure notification
        val failureBuilder =
            NotificationCompat.Builder(context, "com.callevik.primary_alerting.heartbeat")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.resources.getString(R.string.heartbeat_failure_title))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(context.resources.getString(R.string.heartbeat_failure_description))
                )
                .setAutoCancel(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Id 200 is shared with the reconnection notification, so each one replaces whichever of
        // the two is currently shown.
        with(NotificationManagerCompat.from(context)) {
            notify(
                200,
                failureBuilder.build()
            )
        }
    }

    internal fun notificationReconnectionInHeartbeat(context: Context) {

        val heartbeatReconnectionChannel = context.getSystemService(
            NotificationManager::class.java
        )

        //Heartbeat reconnected notification
        val reconnectedBuilder =
            NotificationCompat.Builder(context, "com.callevik.primary_alerting.heartbeat")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.resources.getString(R.string.heartbeat_recovered_title))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(context.resources.getString(R.string.heartbeat_recovered_description))
                )
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Request code 200 together with FLAG_UPDATE_CURRENT reuses the same PendingIntent slot on
        // every reconnection. FLAG_IMMUTABLE is required for apps that target Android 12 or later.
        val fullscreenPendingIntent = PendingIntent.getActivity(
            context,
            200,
            Intent(context, NavigationActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        reconnectedBuilder.setContentIntent(fullscreenPendingIntent)
        // Used as both the tap action and the high-priority full-screen intent, so
        // NavigationActivity can open without the user tapping the notification.
        reconnectedBuilder.setFullScreenIntent(fullscreenPendingIntent, true)

        with(NotificationManagerCompat.from(context)) {
            val notification = reconnectedBuilder.build()
            notify(
                200,
                reconnectedBuilder.build()
            )
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        }
    }

}
