package com.callevik.primary_alerting.helpers

import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.callevik.primary_alerting.BuildConfig
import com.callevik.primary_alerting.R
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager

/**
 * Checks of what the app needs to alert the user (device admin and Knox licence on BYOD devices,
 * notifications), and the fixes for them.
 */
object RequirementsHelper {

    // Samsung XCover models, whose hard key KnoxXcoverButtonReceiver handles. Only these are
    // whitelisted as BYOD devices (wizard steps 1 and 2, hardware options in the settings).
    private val BYOD_WHITELIST_MODELS = listOf("SM-G390", "SM-G398", "SM-G715", "SM-G525", "SM-G736", "SM-G556")

    fun deviceIsInWhiteListForBYOD(): Boolean {
        return BYOD_WHITELIST_MODELS.any { Build.MODEL.startsWith(it) }
    }

    /**
     * Asks for device admin when it is not active yet; request code 1 is handled by
     * MainActivity.onActivityResult. Returns whether admin is active now.
     */
    fun checkAdminPermissions(activity: Activity, dpm: DevicePolicyManager, admin: ComponentName): Boolean {
        if (!dpm.isAdminActive(admin)) {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
            activity.startActivityForResult(intent, 1)
        }
        return dpm.isAdminActive(admin)
    }

    /**
     * Asks the Knox licence server to activate the app's licence. The answer comes as a broadcast;
     * only a granted licence is cached as activated, which lets the wizard pass step 2.
     */
    fun activateLicense(context: Context) {
        val appContext = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                appContext.unregisterReceiver(this)
                val errorCode = intent.getIntExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_ERROR_CODE, -1)
                Log.d("PA_FSR", "Knox license activation result: $errorCode")
                if (errorCode == KnoxEnterpriseLicenseManager.ERROR_NONE) {
                    SharedPreferencesManager.setCacheKnoxLicenseActivated(appContext, true)
                }
            }
        }
        val filter = IntentFilter(KnoxEnterpriseLicenseManager.ACTION_LICENSE_STATUS)
        // The result is sent by the Knox service, so the receiver must accept broadcasts from
        // other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(BuildConfig.SAMSUNG_LICENSE)
    }

    /**
     * Whether notifications of the app, and of the given channel if it exists, can be shown.
     */
    fun areNotificationsEnabled(context: Context, channelId: String): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!manager.areNotificationsEnabled()) return false
        val channel = manager.getNotificationChannel(channelId) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Text for the navigation header about settings that weaken alerts without blocking them, or
     * null when there is none.
     */
    fun getNonCriticalWarnings(context: Context): String? {
        val user = SharedPreferencesManager.getUserInfo(context) ?: return null
        val warnings = ArrayList<String>()
        if (user.doNotDisturb) warnings.add(context.getString(R.string.non_critical_dnd_mode_on))
        if (user.volumeNotification == 0F) warnings.add(context.getString(R.string.non_critical_volume_zero))
        return if (warnings.isEmpty()) null else warnings.joinToString("\n")
    }

    /**
     * Fixes what keeps alerts on the given channel from being shown. A missing channel is created
     * once NotificationUtils can do so without asking (DND access and overlay granted). With
     * openSettings, disabled notifications open the app's notification settings for the user.
     */
    fun fixCriticalIssue(context: Context, channelId: String, openSettings: Boolean) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(channelId) == null
            && manager.isNotificationPolicyAccessGranted && Settings.canDrawOverlays(context)) {
            NotificationUtils(context)
        }
        if (openSettings && !areNotificationsEnabled(context, channelId)) {
            context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
