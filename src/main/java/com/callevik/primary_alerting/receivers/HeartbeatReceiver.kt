/*
 * Runs a repeating alarm-driven heartbeat and decides on each tick whether to send it. setTimer
 * registers a PendingIntent broadcast back to this receiver every five minutes, and cancelTimer
 * removes it by rebuilding an equal PendingIntent. On each tick, onReceive reads the cached
 * last-heartbeat time and calls HeartbeatHelper.doHeartbeat only if at least 9 minutes have passed
 * or no time is stored. In the timed case it holds a partial wake lock around the call.
 */
package com.callevik.primary_alerting.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.helpers.HeartbeatHelper
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class HeartbeatReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val powerManager = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        val helper = HeartbeatHelper()
        Log.d("PA_FSR", "Timer Heartbeat start")
        val lastHeartBeat = SharedPreferencesManager.getCacheLastHeartbeat(context)
        // A null or empty cached value skips the age check and sends a heartbeat at once, without
        // a wake lock.
        if (lastHeartBeat != null && lastHeartBeat != "") {
            val df = SimpleDateFormat("HH:mm dd/MM/yyyy")
            // The cache holds epoch seconds as a string, so it is scaled to milliseconds; for
            // example, "1000" becomes 1,000,000 ms.
            val lastHeartBeatDate = Date(lastHeartBeat.toLong() * 1000)
            Log.d("PA_FSR", context.resources.getString(R.string.settings_last_heartbeat, df.format(lastHeartBeatDate)))
            var diff = Calendar.getInstance().timeInMillis - lastHeartBeatDate.time
            // Integer division truncates, so 539,999 ms gives 8 minutes and skips the heartbeat,
            // while 540,000 ms gives 9 and sends it.
            val minutesPassed = (diff / (1000 * 60)).toInt()
            Log.d("PA_FSR", "Minutes passed $minutesPassed")
            if (minutesPassed >= 9) {
                val wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "PRIMARY:HEARTBEAT"
                )
                // The 5-minute timeout releases the lock even if the delayed release below never
                // runs.
                wl.acquire(5*60*1000L /*5 minutes*/)
                helper.doHeartbeat(context)
                // The release is posted 5 seconds later on this thread's looper, so the wake lock
                // outlives onReceive.
                Handler().postDelayed({
                    Log.d("PA_FSR", "Releasing wake lock")
                    wl.release()
                }, 5000)
            }
        } else {
            Log.d("PA_FSR", "No previous heartbeat")
            Log.d("PA_FSR", "Doing heartbeat")
            helper.doHeartbeat(context)
        }
        Log.d("PA_FSR", "Timer Heartbeat end")
    }

    fun setTimer(context: Context) {
        val intent = Intent(context, HeartbeatReceiver::class.java)
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first trigger is 5000 ms of elapsed time since boot, which is normally already past,
        // so it fires soon; repeats are inexact on API 19 and above.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                5000,
                5 * 60 * 1000L /*5 minutes*/,
                pi)
        Log.d("PA_FSR", "Started Heartbeat Service")
    }

    fun cancelTimer(context: Context) {
        val intent = Intent(context, HeartbeatReceiver::class.java)
        // The request code, component and flags match setTimer, so this yields an equal
        // PendingIntent and cancels that alarm.
        val sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(sender)
        Log.d("PA_FSR", "Stopped Heartbeat Service")
    }
}
