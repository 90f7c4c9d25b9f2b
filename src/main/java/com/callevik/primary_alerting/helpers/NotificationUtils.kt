/*
 * Posts the app's incident notifications and drives the sound, vibration and speech that go with
 * them. Building an instance checks for do-not-disturb policy access and overlay permission, and
 * registers four notification channels only when both are already granted. showNotificationAlert
 * posts an alarm with accept and reject actions that broadcast to NotificationActionReceiver, and
 * for primary alerting it restarts the SoundNotification service.
 * showNotificationConfirmationAttendance replaces that alert with the user's answer and plays a
 * confirmation clip, optionally followed by a spoken incident message fetched from the server. The
 * audio helpers share the stream levels captured by setAudioManager, which must run before the
 * raise and restore calls that read them.
 */
package com.callevik.primary_alerting.helpers

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.activities.ActivityLockscreen
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.receivers.NotificationActionReceiver
import com.callevik.primary_alerting.services.SoundNotification
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

/**
 * A ContextWrapper, so system services, resources, startActivity and startService all go through
 * the wrapped context. Building an instance runs the permission checks and channel creation
 * straight away.
 */
class NotificationUtils(base: Context) : ContextWrapper(base) {

    /**
     * Filled lazily by the manager getter and null until its first read. It is declared above the
     * init block, so it is already null when createChannels reaches the getter during
     * construction.
     */
    private var mManager: NotificationManager? = null

    /**
     * These three levels are captured by setAudioManager before any raise, and they are the values
     * written back on restore. A 0 in any of them is the condition under which the streams are
     * raised.
     */
    private var streamMusic: Int = 0
    private var streamRing: Int = 0
    private var streamNotification: Int = 0

    /**
     * Assigned only in playTextToSpeech; as a lateinit, reading it before that call throws.
     */
    private lateinit var textToSpeech: TextToSpeech
    /**
     * Counts finished or failed utterances in the current text-to-speech run. It is reset to 0
     * when the engine reports successful initialisation.
     */
    private var timesTTSPlayed = 0
    private var soundA:String? = null
    private var volumeA:Float = 0f
    /**
     * Set by setAudioManager. manageDeviceVolumeWhenMuted and setDeviceVolume both use it, so
     * setAudioManager must have run earlier on the same instance.
     */
    private lateinit var mAudioManager: AudioManager

    init {
        createChannels()
    }

    /**
     * Each check that fails shows its dialog and returns, so no channel is created during that
     * construction. A later instance, built after the user grants access, registers the channels.
     * Because the policy check comes first, the user sees at most one dialog per construction.
     */
    fun createChannels() {

        if (!askForNotificationPolicyPermission()) {
            return
        }

        if (!askForOpenAlertWindowPermission()) {
            return
        }

        // create android channel
        createChannelSilentNotificationAlert()
        createChannelSilentNotificationAlertButtons()
        createChannelHeartbeat()
        createChannelNormal()
    }

    /**
     * Returns true only when access is already granted. Otherwise it shows a non-cancelable dialog
     * and returns false at once, without waiting for the user's choice.
     */
    @TargetApi(23)
    private fun askForNotificationPolicyPermission() : Boolean {

        val notificationManager = manager
        if (notificationManager.isNotificationPolicyAccessGranted) {
            Log.d("PA_FSR", "Granted")
            return true
        } else {
            Log.d("PA_FSR", "Not Granted")
            val builder = AlertDialog.Builder(this)
            builder.setMessage(resources.getString(R.string.settings_admin_explained))
                    .setCancelable(false)
                    .setTitle(resources.getString(R.string.permission_title_do_not_disturb_mode))
                    .setMessage(resources.getString(R.string.permission_description_do_not_disturb_mode))
                    .setPositiveButton(
                            resources.getString(R.string.incident_accept)
                    ) { dialog, id ->
                        // If notification policy access not granted for this package, request
                        val notificationManager = manager
                        // Access is checked again here because the user may have granted it while
                        // the dialog was open.
                        if (!notificationManager.isNotificationPolicyAccessGranted) {
                            Log.d("PA_FSR", "Not granted 2")
                            dialog.dismiss()
                            // The outcome on the settings screen is not observed here, so channels
                            // stay unregistered until this class is constructed again.
                            startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                        } else {
                            Log.d("PA_FSR", "Granted 2")
                            dialog.dismiss()
                        }
                    }
            val alert = builder.create()
            alert.setTitle(resources.getString(R.string.permission_title_do_not_disturb_mode))
            alert.show()

            return false
        }
    }

    /**
     * Follows the same pattern as the policy check but for overlay permission: true only if it is
     * already granted, otherwise a dialog and false.
     */
    @TargetApi(23)
    private fun askForOpenAlertWindowPermission() : Boolean {

        if (Settings.canDrawOverlays(this)) {
            Log.d("PA_FSR", "Granted")
            return true
        } else {
            Log.d("PA_FSR", "Not Granted")
            val builder = AlertDialog.Builder(this)
            builder.setMessage(resources.getString(R.string.settings_admin_window_explained))
                    .setCancelable(false)
                    .setTitle(resources.getString(R.string.permission_title_window_mode))
                    .setMessage(resources.getString(R.string.permission_description_window_mode))
                    .setPositiveButton(
                            resources.getString(R.string.incident_accept)
                    ) { dialog, id ->
                        // If overlay permission not granted for this package, request
                        if (!Settings.canDrawOverlays(this)) {
                            Log.d("PA_FSR", "Not granted 2")
                            dialog.dismiss()
                            // As with the policy screen, nothing here waits for the user's choice;
                            // createChannels has already returned by this point.
                            startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
                        } else {
                            Log.d("PA_FSR", "Granted 2")
                            dialog.dismiss()
                        }
                    }
            val alert = builder.create()
            alert.setTitle(resources.getString(R.string.permission_title_window_mode))
            alert.show()

            return false
        }
    }

    /*
    *
    * Create normal notification alert silent
    *
    * */
    @TargetApi(26)
    private fun createChannelSilentNotificationAlert() {
        // create android channel
        val channel = NotificationChannel(
                "com.callevik.primary_alerting_new",
                "PA Alerts",
                NotificationManager.IMPORTANCE_HIGH)
        // Configure the notification channel.
        channel.enableLights(true)
        channel.enableVibration(true)

        // The description is a formatted string resource that takes the app title as its argument.
        channel.description = resources.getString(
                R.string.notifications_channels_for,
                resources.getString(
                        R.string.app_title_callevik
                )
        )
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setBypassDnd(true)

        // The channel itself is silent, because the audible alarm for primary alerts comes from
        // the SoundNotification service started in startSoundProcessForNotification.
        channel.setSound(null, null)

        // The active sound profile, if any, leaves the channel itself without vibration
        SharedPreferencesManager.getLocalSoundProfiles(this)?.firstOrNull { it.active }
        // This overrides the earlier enableVibration(true), so the alert channel is registered
        // without vibration.
        channel.enableVibration(false)

        // Android applies a channel's sound and vibration when the channel is first created, so
        // later runs of this method do not change those settings on an existing channel.
        manager.createNotificationChannel(channel)
        // Stores the alert channel id so that SharedPreferencesManager.getNotificationChannelId
        // returns it.
        SharedPreferencesManager.setNotificationChannelId(
            this,
                "com.callevik.primary_alerting_new"
        )
    }

    /*
    *
    * Create channel for the attendance confirmation notifications
    *
    * */
    @TargetApi(26)
    private fun createChannelSilentNotificationAlertButtons() {
        // create android channel
        val channel = NotificationChannel(
            "com.callevik.primary_alerting.confirm_new",
            "PA Confirm",
            NotificationManager.IMPORTANCE_HIGH
        )
        // Configure the notification channel.
        channel.enableLights(true)
        // The confirmation channel has high importance but no sound or vibration. The confirmation
        // clip is played by playVoiceMessage through MediaPlayer instead.
        channel.enableVibration(false)
        channel.description = resources.getString(
            R.string.notifications_channels_for,
            resources.getString(
                R.string.app_title_callevik
            )
        )
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setBypassDnd(true)

        channel.setSound(null, null)

        // This id must match the one passed to the builder in
        // showNotificationConfirmationAttendance.
        manager.createNotificationChannel(channel)
    }

    /*
    *
    * Create channels for heartbeats alerts
    *
    * */
    @TargetApi(26)
    private fun createChannelHeartbeat() {
        // create android channel
        val channel = NotificationChannel(
            "com.callevik.primary_alerting.heartbeat",
            "PA Heartbeat",
            NotificationManager.IMPORTANCE_HIGH
        )
        // Configure the notification channel.
        channel.enableLights(true)
        // Unlike the alert and confirmation channels, the heartbeat channel keeps vibration and
        // does not clear its sound.
        channel.enableVibration(true)
        channel.description = resources.getString(
            R.string.notifications_channels_for,
            resources.getString(
                R.string.app_title_callevik
            )
        )
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setBypassDnd(true)

        // Sound is left at its default so the heartbeat alert can be heard
        manager.createNotificationChannel(channel)
    }

    /*
    *
    * Create channel for normal alerts
    *
    * */
    @TargetApi(26)
    private fun createChannelNormal() {
        // create android channel
        val channel = NotificationChannel(
            "com.callevik.primary_alerting.normal",
            "PA Normal",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Configure the notification channel.
        channel.enableLights(true)
        // Default importance means posts here do not pop up as heads-up notifications. With no
        // setSound and no setBypassDnd call, this channel keeps the default sound and respects
        // do-not-disturb. showNotificationAlert uses it when primaryAlerting is false.
        channel.enableVibration(false)
        channel.description = resources.getString(
            R.string.notifications_channels_for,
            resources.getString(
                R.string.app_title_callevik
            )
        )
        channel.enableLights(true)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.lightColor = Color.BLUE
        manager.createNotificationChannel(channel)
    }

    private val manager: NotificationManager
        get() {
            // The system service is looked up once and reused on every later read.
            if (mManager == null) {
                mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            return mManager as NotificationManager
        }

    /*
    *
    * Get the notification sound setting
    *
    * @int
    * */
    fun getNotificationSound(sound: String) : Int {

        //default value
        var alert = R.raw.full_alarm

        // Matching ignores case, so "Nuclear" gives R.raw.nuclear. Any name that matches no branch
        // falls back to full_alarm, the same as "default".
        if (sound.lowercase() == "default") {
            alert = R.raw.full_alarm
        } else if (sound.lowercase() == "nuclear") {
            alert = R.raw.nuclear
        } else if (sound.lowercase() == "quick") {
            alert = R.raw.quick_beep
        } else if (sound.lowercase() == "high") {
            alert = R.raw.high_beep
        } else if (sound.lowercase() == "multi") {
            alert = R.raw.multi_tone
        }

        return alert
    }

    fun getVibrationPattern(vibrationLevel: String): LongArray {
        // Matching ignores case, so "Med" gives VIBRATE_MED_PATTERN. Any unknown level gives the
        // high pattern, the same as "high".
        return when (vibrationLevel.lowercase()) {
            "low" -> {
                Constants.VIBRATE_LOW_PATTERN
            }

            "med" -> {
                Constants.VIBRATE_MED_PATTERN
            }

            "high" -> {
                Constants.VIBRATE_HIGH_PATTERN
            }

            else -> {
                Constants.VIBRATE_HIGH_PATTERN
            }
        }
    }

    fun adjustVolumeDirect(myAudioManager: AudioManager, volumeValue: Int) {
        // The value is read as a percentage of the system stream's maximum. For example, 50 with a
        // maximum of 7 gives 0.5 * 7 = 3.5, which toInt truncates to index 3.
        val percentage = volumeValue.toFloat() / 100

        val resultAdjust = percentage * myAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)

        // FLAG_SHOW_UI makes the system volume panel appear while the level changes.
        myAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, resultAdjust.toInt(), AudioManager.FLAG_SHOW_UI)
    }

    //region Notifications accept and reject calls
    fun showNotificationConfirmationAttendance(
            action: String,
            title: String,
            incidentId: Int
    ) {

        val builder = NotificationCompat.Builder(this, "com.callevik.primary_alerting.confirm_new")
                .setSmallIcon(R.drawable.ic_stat_primary_alerting_color_transparent)
                .setContentTitle(title)
                .setContentText(
                    if (action == "ACCEPT_CALL") resources.getString(R.string.notification_attendance_confirmed)
                    else resources.getString(R.string.notification_attendance_rejected)
                )

                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Create an explicit intent for an Activity in your app
        val intent = Intent(this, NavigationActivity::class.java)
        intent.putExtra("incidentId", incidentId)

        // The incident id is used as the request code, so each incident gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the incidentId extra when one already
        // exists.
        val pendingIntent = PendingIntent.getActivity(
                this,
                incidentId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentIntent(pendingIntent)

        // The same PendingIntent serves both the tap and the full-screen launch, so either way
        // NavigationActivity opens with the incident id.
        builder.setFullScreenIntent(pendingIntent, true)

        // showNotificationAlert posts under the same incidentId, so this confirmation replaces
        // that incident's alert and removes its accept and reject buttons.
        val notificationManager = NotificationManagerCompat.from(this)
        val buildeNotification = builder.build()

        // the incident id doubles as the notification id
        notificationManager.notify(incidentId, builder.build())

        buildeNotification.flags = buildeNotification.flags or Notification.FLAG_AUTO_CANCEL

        // The confirmation clip, and any read-out, plays only if do-not-disturb policy access is
        // granted; playVoiceMessage does nothing otherwise.
        playVoiceMessage(action,message = title, incidentId = incidentId)

    }

    /**
     * notificationId is only forwarded in the action extras. The notification itself is posted
     * under incidentId.
     */
    fun showNotificationAlert(notificationId: Int, incidentId: Int, incidentResponseId: Int, title: String, messageBody: String, primaryAlerting: Boolean, soundAlert:String, volumeAlert:Float) {

        val notificationManager = getSystemService(NotificationManager::class.java)

        this.soundA = soundAlert
        this.volumeA = volumeAlert

        //Channel
        var CHANNEL_ID = SharedPreferencesManager.getNotificationChannelId(this)

        // The id read from preferences above is replaced in both branches. Primary alerts go to
        // the silent high-importance channel, whose sound comes from the service, and the rest go
        // to the normal channel with its default sound.
        if (primaryAlerting) {
            Log.d("PA_FSR", "Primary module alerting enabled")
            CHANNEL_ID = "com.callevik.primary_alerting_new"

        } else {
            Log.d("PA_FSR", "Primary module alerting not enabled")
            CHANNEL_ID = "com.callevik.primary_alerting.normal"
        }

        // Create an explicit intent for an Activity in your app
        val intent = Intent(this, ActivityLockscreen::class.java)
        // Request code 0 is shared by every alert, so they all reuse one full-screen PendingIntent
        // to ActivityLockscreen. That intent carries no extras, so none are lost when it is
        // updated.
        val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        // CATEGORY_ALARM tells the system this notification is an alarm.
        builder.setCategory(NotificationCompat.CATEGORY_ALARM)

            // Create an explicit intent for an Activity in your app
            val resultIntent = Intent(this, NavigationActivity::class.java)
            resultIntent.putExtra("incidentId", incidentId)
            val resultPendingIntent = PendingIntent.getActivity(
                    this,
                    incidentId,
                    resultIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // A tap opens NavigationActivity for this incident, while the full-screen intent below
            // opens ActivityLockscreen.
            builder.setContentIntent(resultPendingIntent)

            // Set the full screen intent
            builder.setFullScreenIntent(pendingIntent, true)

            //BUTTONS

            //ACCEPT REJECT
            val acceptIntent = Intent(this, NotificationActionReceiver::class.java).apply {
                action = "ACCEPT_CALL"
                putExtra("incident_response_id", incidentResponseId)
                putExtra("incident_id", incidentId)
                putExtra("notification_id", notificationId)
                putExtra("title", title)
            }
            // Accept and reject share the incident id as request code but have different actions,
            // so they stay separate PendingIntents. Only a later alert for the same incident
            // matches this one, and FLAG_UPDATE_CURRENT rewrites its extras with the newer values.
            val acceptPendingIntent: PendingIntent = PendingIntent.getBroadcast(this, incidentId, acceptIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            builder.addAction(R.mipmap.ic_launcher,"Accept call", acceptPendingIntent)

            val rejectIntent = Intent(this, NotificationActionReceiver::class.java).apply {
                action = "REJECT_CALL"
                putExtra("incident_response_id", incidentResponseId)
                putExtra("incident_id", incidentId)
                putExtra("notification_id", notificationId)
                putExtra("title", title)
            }
            val rejectPendingIntent: PendingIntent =
                PendingIntent.getBroadcast(this, incidentId, rejectIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            builder.addAction(R.mipmap.ic_launcher,"Reject call", rejectPendingIntent)

            val notificationManagerCompat = NotificationManagerCompat.from(this)
            val buildeNotification = builder.build()

            // the incident id doubles as the notification id
            notificationManagerCompat.notify(incidentId, builder.build())
            buildeNotification.flags = buildeNotification.flags or Notification.FLAG_AUTO_CANCEL

            //Wake device briefly if it is not interactive
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The wake lock is taken only when the screen is off. acquire(3000) releases it
            // automatically after 3000 ms, so no explicit release is needed.
            if (!powerManager.isInteractive) {
                val wakelock = powerManager.newWakeLock(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, "myApp:notificationLock")
                wakelock.acquire(3000)
            }

            // The sound service is started only for primary alerts; normal alerts rely on the
            // channel's default sound.
            startSoundProcessForNotification(primaryAlerting, messageBody, soundAlert, volumeAlert)
    }

    private fun startSoundProcessForNotification(primaryAlerting: Boolean, messageBody: String, soundAlert: String, volumeAlert: Float){
        // Stopping a running service first makes a new alert restart playback with its own sound
        // and volume rather than continuing the previous one.
        if (primaryAlerting) {

            //If sound service is already running, we stop it before starting it again so the sound restarts
            if (isMyServiceRunning(SoundNotification::class.java)) {
                this.stopService(Intent(this, SoundNotification::class.java))
            }

            playSoundNotification(soundAlert, volumeAlert)
        }
    }

    fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Matching is by fully qualified class name. On newer Android, getRunningServices still
        // reports the caller's own services, which is all this check needs.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun playVoiceMessage(action: String, message: String, incidentId: Int) {
        // A system service is fetched here directly instead of through the cached manager getter.
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Update the interruption filter if the notification policy access granted for this package
        if (notificationManager.isNotificationPolicyAccessGranted) {
            // INTERRUPTION_FILTER_ALL turns do-not-disturb off, and this method does not set it
            // back.
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)

            //Play sound confirmation
            try {
                val sound =
                    if (action == "ACCEPT_CALL")
                        R.raw.attendance_confirmed else R.raw.attendance_rejected

                // This must run before manageDeviceVolumeWhenMuted, because the raise and the
                // later restore both read the levels captured here.
                setAudioManager()

                //manage music, system and ringing sound
                manageDeviceVolumeWhenMuted(true)

                //create player
                val mp = MediaPlayer.create(this, sound)
                //play sound
                mp.setOnCompletionListener {
                    val readOutLoud = SharedPreferencesManager.getReadIncidentOutLoud(this)
                    // The levels are restored only when one of them was muted, the same condition
                    // under which they were raised, and no read-out follows; a read-out restores
                    // them when it ends.
                    if ((streamMusic == 0 || streamRing == 0 || streamNotification == 0) && !readOutLoud) {
                        //restore sound volume
                        setDeviceVolume(streamMusic, streamRing, streamNotification)
                    }

                    if (readOutLoud){
                        // When a read-out follows, restoring the volume is left to
                        // getIncidentById: it restores on a failed request, or hands off to
                        // streamMessageToSpeech, which restores when playback ends.
                        getIncidentById(incidentId)
                    }
                    // The player is released on completion, so each confirmation creates a fresh
                    // one.
                    it.release()
                }
                mp.start()
            } catch (e: Exception) {
                // Any exception during setup, including a null player from MediaPlayer.create,
                // lands here and stops the clip.
                e.printStackTrace()
            }
        }
    }

    /**
     * Each call overwrites the stored levels, so it must run before any raise in a sequence; the
     * levels captured here are what the later restore writes back.
     */
    private fun setAudioManager() {
        //get audio manager
        mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        //get sound levels
        streamMusic = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        streamRing = mAudioManager.getStreamVolume(AudioManager.STREAM_RING)
        streamNotification = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
    }

    /**
     * All three streams are set, not only the muted ones. For example, with maxima of 15, 7 and 7,
     * byHalf gives 7, 3 and 3 through integer division, so a music level of 12 drops to 7 while
     * the restore later returns it to 12. Every caller here passes true.
     */
    private fun manageDeviceVolumeWhenMuted(byHalf: Boolean) {
        //raise the music, ringing and notification streams if any of them is muted
        if (streamMusic == 0 || streamRing == 0 || streamNotification == 0 ) {
            var desiredStreamWorkingValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            var desiredStreamRingValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
            var desiredStreamNotificationValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)

            //set sound to half sound
            if (byHalf) {
                desiredStreamWorkingValue = (desiredStreamWorkingValue/2)
                desiredStreamRingValue = (desiredStreamRingValue/2)
                desiredStreamNotificationValue = (desiredStreamNotificationValue/2)
            }

            setDeviceVolume(desiredStreamWorkingValue, desiredStreamRingValue, desiredStreamNotificationValue)
        }
    }

    /**
     * Flags of 0 change the levels without showing the volume panel or playing a feedback sound.
     */
    private fun setDeviceVolume(desiredStreamMusic: Int, desiredStreamRing: Int, desiredStreamNotification: Int) {
        mAudioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,  // Stream type.
                desiredStreamMusic, // Index.
                0
        )
        mAudioManager.setStreamVolume(
                AudioManager.STREAM_RING,  // Stream type.
                desiredStreamRing, // Index.
                0
        )
        mAudioManager.setStreamVolume(
                AudioManager.STREAM_NOTIFICATION,  // Stream type.
                desiredStreamNotification, // Index.
                0
        )
    }

    /*
    * STOP ANY ALARM SOUND
    * */
    fun stopAnyAlarmSound() {
        // If the service is not running, stopService does nothing.
        this.stopService(Intent(this, SoundNotification::class.java))
    }

    /**
     * Volume is raised before the engine initialises. The text is then queued timesToRepeat times
     * with QUEUE_ADD so the copies play back to back, and each onDone or onError goes through
     * manageFinishedSay, which restores the volume after the last one.
     */
    private fun playTextToSpeech(textToSay: String, timesToRepeat: Int) {
        // manage music, system and ringing sound
        setAudioManager()
        manageDeviceVolumeWhenMuted(true)
        textToSpeech = TextToSpeech(
            applicationContext
        ) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The voice follows the device's default locale.
                textToSpeech.language = Locale.getDefault()
                timesTTSPlayed = 0
                textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String) {
                        Log.d("Salida", "Start TTS $textToSay")
                        // The device vibrates once at the start of each repetition.
                        vibrate()
                    }

                    override fun onDone(utteranceId: String) {
                        Log.d("Salida", "Terminado TTS $textToSay")
                        manageFinishedSay(timesToRepeat)
                    }

                    override fun onError(utteranceId: String) {
                        Log.d("Salida", "Error TTS $textToSay")
                        manageFinishedSay(timesToRepeat)
                    }
                })
                // For example, 3 queues three utterances, and the volume is restored after the
                // third one finishes or fails.
                for (i in 1..timesToRepeat) {
                    say(textToSpeech, textToSay)
                }
            }
        }
    }

    private fun say(textToSpeech: TextToSpeech, textToSay: String) {
        // Every utterance shares the id "VOICE", so the listener cannot tell them apart and relies
        // on counting instead.
        textToSpeech.speak(textToSay, TextToSpeech.QUEUE_ADD, null, "VOICE")
    }

    internal fun manageFinishedSay(timesToRepeat: Int) {
        // For example, with timesToRepeat 2, the first call brings the count to 1 and restores
        // nothing, and the second brings it to 2, which meets 2 and restores the saved levels.
        timesTTSPlayed++
        if (timesTTSPlayed >= timesToRepeat) {
            //restore sound volume
            setDeviceVolume(streamMusic, streamRing, streamNotification)
        }
    }

    private fun playSoundNotification(soundAlert: String, volumeAlert: Float) {
        // The sound name and volume travel to SoundNotification as intent extras under these keys.
        this.startService(Intent(this, SoundNotification::class.java)
                .putExtra("SOUND_ALERT", soundAlert)
                .putExtra("VOLUME_ALERT", volumeAlert))
    }

    internal fun vibrate() {
        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // The repeat index -1 plays VIBRATE_LOW_PATTERN once without looping. The alarm usage
        // attributes mark this as alarm vibration.
        v.vibrate(VibrationEffect.createWaveform(Constants.VIBRATE_LOW_PATTERN, -1), AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build())
    }

    private fun getIncidentById(incidentId: Int) {
        val apiService = RestApiService(getApplicationContext())
        // The callback runs when the request finishes, and its result decides whether a read-out
        // follows or the volume is restored now.
        apiService.getIncidentById(incidentId) {
            // code may be null, for example when no HTTP response arrived. Only a 200
            // response is read as an Incident.
            if (it.code != null && it.code == HttpsURLConnection.HTTP_OK) {
                val incident = it.response as Incident
                // The incident supplies an audio URL, and playback of that URL finishes the
                // read-out.
                streamMessageToSpeech(incident.messageToSpeechUrl)
            } else {
                //restore sound volume, as no read-out follows
                setDeviceVolume(streamMusic, streamRing, streamNotification)
            }
        }
    }

    private fun streamMessageToSpeech(messageToSpeechURL: String) {
        // The URL is streamed directly. The volume raised by playVoiceMessage stays up until this
        // playback completes.
        // create returns null when the address cannot be reached or played; then the volume is
        // restored at once.
        val mp = MediaPlayer.create(this, Uri.parse(messageToSpeechURL))
            ?: return setDeviceVolume(streamMusic, streamRing, streamNotification)
        mp.setOnCompletionListener {
            // The restore uses the same condition as the raise in manageDeviceVolumeWhenMuted, so
            // levels are written back only when they were changed.
            if (streamMusic == 0 || streamRing == 0 || streamNotification == 0) {
                //restore sound volume
                setDeviceVolume(streamMusic, streamRing, streamNotification)
            }
            it.release()
        }
        mp.setOnErrorListener { mediaPlayer, what, extra ->
            Log.d("SALIDA", "AQU\u00cd")
            // Returning false lets the completion listener run, so the volume is restored and the
            // player released after an error too.
            false
        }
        mp.start()
    }
}
