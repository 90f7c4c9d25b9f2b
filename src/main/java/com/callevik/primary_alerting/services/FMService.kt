/*
 * Handles Firebase Cloud Messaging for incident alerts: each data message is written into shared
 * preferences as the current incident, and an alert notification is shown when it has not yet
 * expired. The service also tells the server the message was delivered and registers the device
 * whenever a new push token arrives. An observer on the process lifecycle, added in onCreate and
 * removed in onDestroy, keeps isAppInForeground current. onMessageReceived reads that flag: when
 * the app is in the background and the keyguard is not locked, it launches LoginActivity after
 * showing the notification. A local broadcast then tells in-process listeners that a new alert
 * arrived.
 */
package com.callevik.primary_alerting.services

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.callevik.primary_alerting.BuildConfig
import com.callevik.primary_alerting.activities.LoginActivity
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.helpers.NotificationUtils
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.ConfirmPNReceived
import com.callevik.primary_alerting.models.RegisterMobileDevice
import com.callevik.primary_alerting.models.RegisterMobileDeviceResponse
import com.callevik.primary_alerting.models.ResponseAlerts
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

class FMService : FirebaseMessagingService() , LifecycleObserver {
    private var mNotificationUtils: NotificationUtils? = null
    /**
     * Stays false until the first ON_START after this service is created.
     */
    private var isAppInForeground: Boolean = false

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
    //get app lifecycle
    override fun onCreate() {
        super.onCreate()
        // The process-wide owner reports the visibility of the whole app, not of this service, so
        // ON_START and ON_STOP track whether any activity is shown.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onDestroy(){
        super.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForegroundStart() {
        isAppInForeground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onForegroundStop() {
        isAppInForeground = false
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d("PA_FSR", "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {

                Log.d("PA_FSR", "Message data payload: " + remoteMessage.data)
                // A missing key gives the text "null" from toString(), and for the fields parsed
                // with toInt() that throws NumberFormatException.
                var messagebody = remoteMessage.data["message"].toString()
                var title = remoteMessage.data["title"].toString()
                var notificationId = remoteMessage.data["notification_id"].toString().toInt()
                var incidentId = remoteMessage.data["incident_id"].toString().toInt()
                // The incident id is stored before the expiry check, so an expired alert still
                // becomes the current incident.
                SharedPreferencesManager.setCurrentIncidentId(this, incidentId)
                var incidentResponseId = remoteMessage.data["incident_response_id"].toString().toInt()
                var primaryAlerting = remoteMessage.data["primary_alerting"].toString().toBoolean()
                var expirationTime = remoteMessage.data["expiration_time"].toString()
                var soundAlert = remoteMessage.data["soundname"].toString()
                // The volume is a float fraction that defaults to 0.5 when the key is absent; for
                // example "0.8" becomes 0.8F and is passed on to the notification.
                var volumeAlert = if (remoteMessage.data["volume"] != null) (remoteMessage.data["volume"].toString()).toFloat() else .5F
                // The response record starts as "pending" with the payload's expiration, and the
                // last field is null.
                SharedPreferencesManager.setResponseAlert(this,ResponseAlerts(incidentId,"pending", incidentResponseId, expirationTime, null))
                // The new incident is marked as not yet viewed.
                SharedPreferencesManager.setAlreadyViewedCurrentIncident(this, false)

            // If the expiration text does not match the pattern, parse throws ParseException,
            // which skips both the notification and the delivery confirmation.
            try {
                //check that this notification is not already expired
                val expirationDate = Instant.ofEpochMilli(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(expirationTime).time)
                    .atZone(ZoneId.of("Europe/London"))
                val currentDateTime = Instant.now().atZone(ZoneId.of("Europe/London"))
                // Both instants are put in the same zone, so the zone does not change the
                // difference.
                val duration = Duration.between(currentDateTime, expirationDate)
                // toMinutes() truncates toward zero: an alert that expired 50 seconds ago gives
                // -50 s, which becomes 0 minutes and still passes the check below.
                val differenceInMinutes: Long = duration.toMinutes()

                if (differenceInMinutes >= 0){
                    //PI_FRS intent arrival push notification alert
                    mNotificationUtils = NotificationUtils(this)
                    mNotificationUtils!!.showNotificationAlert(notificationId,incidentId,incidentResponseId,title,messagebody, primaryAlerting, soundAlert, volumeAlert)
                    //check if previous fragment was RecentFragment and if it is change view to up to date
                    checkIfRecentIncidentsFragmentIsVisible()
                    if(isAppInForeground) {
                        Log.d("PA_FSR", "App in Foreground")

                    } else {
                        Log.d("PA_FSR", "App in Background")
                        val kgMgr =
                            this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                        // The login screen is opened only on an unlocked device, and only while
                        // the app is in the background.
                        if (!kgMgr.isKeyguardLocked) {
                            Log.d("PA_FSR", "Device unlocked")
                            val i = Intent(this, LoginActivity::class.java)
                            // A service has no task of its own, so starting an activity from it
                            // needs FLAG_ACTIVITY_NEW_TASK.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(i)
                        }
                    }
                }

                // This sits outside the expiry check, so delivery is confirmed for expired alerts
                // too; the empty callback ignores the result.
                try {
                    RestApiService(this).confirmPushNotificationReceived(
                        notificationId,
                        ConfirmPNReceived("delivered")
                    ) { }
                } catch (e: Exception) {
                    // Messages are handled on a worker thread; a toast needs the main thread.
                    Handler(Looper.getMainLooper()).post { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
                }

            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d("PA_FSR", "Message Notification Body: ${it.body}")
        }
    }

    /**
     * Each new token is sent to the server straight away.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String?) {
        // When the token is null or no app environment is stored, the token is dropped without any
        // request.
        if(token != null){
            if(SharedPreferencesManager.getAppEnvironment(this) != null){
                val appUUID = SharedPreferencesManager.getAppUUID(this)
                val deviceVersion: String = Build.VERSION.RELEASE
                val deviceBrand: String = Build.BRAND
                val deviceModel: String = Build.MODEL
                val deviceApiVersion: String = Build.VERSION.SDK_INT.toString()
                val appVersion: String  = BuildConfig.VERSION_NAME
                val packageName: String  = BuildConfig.APPLICATION_ID
                // The platform field is the fixed text "android"; the model also carries the OS
                // release, brand, model, SDK level, app version and package name.
                val deviceData = RegisterMobileDevice(token, packageName, appUUID, deviceVersion, appVersion, "android", deviceBrand, deviceModel, deviceApiVersion, false)

                RestApiService(this).registerMobileDevice(deviceData){ returnedData ->
                    if(returnedData.code != null) {
                        if(returnedData.code == 200){
                            val mobileResponse: RegisterMobileDeviceResponse =
                                (returnedData.response as RegisterMobileDeviceResponse)
                            Log.d("DeviceRegister", "$mobileResponse")
                        }

                    }

                }

                // This is logged whatever the outcome of the request.
                Log.d("PA_FSR", "sendRegistrationTokenToServer($token)")
            }

        }
    }

   /**
    * Receivers must register with LocalBroadcastManager for the action "custom-event-name"; the
    * extra is fixed text and carries no alert data.
    */
   private fun checkIfRecentIncidentsFragmentIsVisible() {

        // Create intent with action
        val localIntent = Intent("custom-event-name")

        // You can also include some extra data.
        localIntent.putExtra("message", "This is my message!")
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
    }
}
