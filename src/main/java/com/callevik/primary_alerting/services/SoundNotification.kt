/*
 * Plays an alert sound and vibration in a started service; the sound name and volume fraction
 * arrive as intent extras. onStartCommand maps the name to a raw resource and sets the ring, music
 * and notification volumes. It starts playback only when the app has notification-policy access.
 * The player and vibrator are kept in fields, so a later start can release the previous sound, and
 * onDestroy stops both.
 */
package com.callevik.primary_alerting.services

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator

import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.helpers.Constants

import kotlin.math.ceil

class SoundNotification: Service(){
    var sound: MediaPlayer? = null
    var vibrator: Vibrator? = null
    /**
     * Scale for volumeAlert after onStartCommand turns the incoming fraction into a percentage.
     */
    val MAX_VOLUME: Int =100
    var soundAlert: String = ""
    /**
     * Fields keep their values across starts, so a null intent reuses the previous sound name and
     * volume.
     */
    var volumeAlert: Float = 1F;

    override fun onBind(intent: Intent): IBinder {
        TODO("Not yet implemented")
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(intent != null){
           soundAlert = intent.getStringExtra("SOUND_ALERT")!!
            if(soundAlert == null) soundAlert = "NO DATA"
            // The fraction becomes a percentage, e.g. 0.5 gives 50; a missing extra gives 100,
            // which is full volume.
            volumeAlert = intent.getFloatExtra("VOLUME_ALERT", 1F) * 100
        }
        var resourcesFile = R.raw.android_default_1min
        // Any name not listed here keeps the default one-minute sound.
        when(soundAlert) {
            "full_alarm" -> resourcesFile = R.raw.full_alarm
            "two_tone_alarm" -> resourcesFile = R.raw.two_tone_alarm_1min
            "beeps" -> resourcesFile = R.raw.high_beep_1min
            "default" -> resourcesFile = R.raw.android_default_1min
        }

        //start sound and vibration
        val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Without policy access nothing below runs: no volume change, sound or vibration.
        if (notificationManager.isNotificationPolicyAccessGranted) {
            // INTERRUPTION_FILTER_ALL turns Do Not Disturb off, so the alert can be heard.
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            try {
                vibrator  =  getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The level is scaled against the ring stream's maximum and rounded up, e.g. 50 ×
                // 7 / 100 = 3.5, which gives 4; that same number is then used for all three
                // streams.
                val volumnNum = ceil((volumeAlert * audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)) / MAX_VOLUME).toInt()
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volumnNum, 0 /* flags */);
                audioManager.setStreamVolume(AudioManager.STREAM_RING,volumnNum, 0 /* flags */);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,volumnNum, 0 /* flags */);
                // A sound still playing from an earlier alert is stopped and released first.
                sound?.release()
                // MediaPlayer.create returns null if the resource cannot be prepared, and the
                // null-checked start then does nothing.
                sound = MediaPlayer.create(this, resourcesFile)
                sound?.start()

                // A repeat index of -1 plays the vibration pattern once, and the alarm usage lets
                // it through like an alarm.
                vibrator?.vibrate(
                    VibrationEffect.createWaveform(Constants.VIBRATE_HIGH_PATTERN, -1),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                )

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so the
        // sound does not resume on its own.
        return START_NOT_STICKY
    }

    /**
     * Stops and releases the playback, and stops the vibration, started in onStartCommand.
     */
    override fun onDestroy() {
        if (sound != null){
            if(sound != null)sound?.stop()
            sound?.release()
        }
        if (vibrator != null){
            if(vibrator != null) vibrator?.cancel()
        }
    }
}
