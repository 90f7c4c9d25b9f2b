/*
 * Walks the user through up to five permission steps and opens NavigationActivity only once every
 * step's requirement holds. Steps 1 and 2 (device admin and the Knox license) are shown and
 * checked only when RequirementsHelper reports the device as whitelisted for BYOD. The remaining
 * steps are Do Not Disturb policy access, drawing over other apps, and notifications. Each
 * onResume re-runs validatePermissionsWizard, which stops at the first unmet step and leaves that
 * step's UI and button action in place. A main-thread handler also polls every 5 seconds through
 * stepForTimer and advances the wizard when the shown step becomes satisfied.
 */
package com.callevik.primary_alerting.activities

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.databinding.ActivityPermissionsBinding
import com.callevik.primary_alerting.helpers.RequirementsHelper
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.helpers.Utils
import com.callevik.primary_alerting.receivers.KnoxAdminReceiver
import com.callevik.primary_alerting.services.LoadingService
import pl.droidsonroids.gif.GifDrawable

class ActivityPermissions : AppCompatActivity() {

    private lateinit var binding: ActivityPermissionsBinding

    /**
     * Set in onCreate and force-unwrapped by steps 1 and 2, so those steps must not run before
     * onCreate.
     */
    private var mDPM: DevicePolicyManager? = null

    private var mDeviceAdmin: ComponentName? = null

    /**
     * Shown by the step 2 and step 3 buttons; only stepForTimer dismisses it, so it stays up until
     * the next timer tick after resume.
     */
    private lateinit var loadingDialog: AlertDialog

    /**
     * Recreated with its runnable on every onResume; onPause clears it, so only one polling loop
     * runs at a time.
     */
    private lateinit var handler: Handler

    private lateinit var runnable: Runnable

    /**
     * Name of the step whose UI is on screen, set by the changeUI methods and read by
     * stepForTimer. validatePermissionsWizard always sets it before the first tick, because every
     * path calls at least one changeUI method.
     */
    private lateinit var actualStep: String

    /**
     * Refers to this activity, so the lateinit and lazily cached fields read through it belong to
     * the same instance.
     */
    private val context: Context = this
    private var mManager: NotificationManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        initializeBinding()
        mDPM = this.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        mDeviceAdmin = ComponentName(this, KnoxAdminReceiver::class.java)
        loadingDialog = LoadingService(context).create()
    }

    /*
    Inflate binding views
     */
    private fun initializeBinding() {
        binding = ActivityPermissionsBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
    }

    override fun onResume() {
        super.onResume()
        // Runs on the main looper, so the ticks never overlap with the lifecycle callbacks or the
        // button listeners.
        handler = Handler(Looper.getMainLooper())
        runnable = Runnable { stepForTimer() }
        // The first check happens 5000 ms after resume, and each tick then reposts itself.
        handler.postDelayed(runnable, 5000)
        validatePermissionsWizard()
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every pending runnable, so polling stops while a settings screen or
        // another activity is in front.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Looks up NotificationManager once and reuses it on later calls.
     */
    private fun getManager(): NotificationManager? {
        if (mManager == null) {
            mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return mManager
    }

    /*
    Sequential validations to make sure that every requirement has been accomplished, returns true
    if all requirements are fine
     */
    private fun validatePermissionsWizard(): Boolean {
        // On a non-whitelisted device, steps 1 and 2 are hidden and skipped, and validation starts
        // at step 3.
        if (RequirementsHelper.deviceIsInWhiteListForBYOD()) {
            showStepsWizard()
            changeUIAdminPermissionStep1()
            // Returning here leaves the step 1 text, image and button listener on screen until the
            // admin becomes active.
            if (!mDPM!!.isAdminActive(mDeviceAdmin!!))
                return false
            changeUISamsungLicenseStep2()
            if (!SharedPreferencesManager.getCacheKnoxLicenseActivated(context))
                return false
        } else {
            hideStepsWizard()
        }
        // Example: on a non-whitelisted device with DND access granted but overlays denied, the
        // step 3 UI is set and then replaced by step 4. The method returns false with actualStep
        // "STEP_4".
        changeUIDNDOverrideStep3()
        if (!getManager()!!.isNotificationPolicyAccessGranted)
            return false
        changeUIDrawOverlayStep4()
        if (!Settings.canDrawOverlays(context)) {
            return false
        }
        changePushNotificationsStep5()
        if (!RequirementsHelper.areNotificationsEnabled(context,
                resources.getString(R.string.default_notification_channel_id)))
            return false
        // Reached only when every check above passed. onResume ignores the Boolean result.
        finishPermissionProcess()
        return true
    }

    /*
    Verify that the current device is a Samsung Knox enrolled, and also if the customer is whitelisted
     to use this app as BYOD.
     */
    private fun validateAdminPermissionStep1(): Boolean {
        // Called by the step 1 button, which discards the result. checkAdminPermissions runs only
        // on a Knox device that is also whitelisted.
        if (!Utils.isKnoxDevice()) return false
        if (!RequirementsHelper.deviceIsInWhiteListForBYOD()) return false
        val flag = RequirementsHelper.checkAdminPermissions(this, mDPM!!, mDeviceAdmin!!)
        if (!flag) return false
        return true
    }

    /*
    Activate the Samsung Knox license unless it is already cached as activated; returns true if it is.
     */
    private fun validateSamsungLicenseStep2(): Boolean {
        if (!SharedPreferencesManager.getCacheKnoxLicenseActivated(context)) {
            // Returns false even after starting activation. The cached flag read by
            // continuousCheckStep2 or the next onResume decides whether the wizard moves on.
            RequirementsHelper.activateLicense(this)
            return false
        }
        return true
    }

    /*
    Wizard step 3: Present system settings where the user needs to enable access DND mode to the
    app.
     */
    private fun validateDNDOverrideStep3() {
        startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
    }

    /*
   Wizard step 4: Present system settings where the user needs to enable access draw overlay to the
   app.
     */
    private fun validateDrawOverlayStep4() {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        startActivity(intent)
    }

    /*
       Wizard step 5: Present system settings where the user needs to enable access push notifications to the
       app.
         */
    private fun validatePushNotificationsStep5() {
        // Opens this app's own notification settings by passing its package name as the extra.
        startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(
                Settings.EXTRA_APP_PACKAGE,
                context.packageName))
    }

    /*
    Colour the wizard step indicators up to the given step as reached, the others as pending.
     */
    private fun updateColorWizard(step: Int) {
        // Example: updateColorWizard(3) colours steps 1–3 with FSR and steps 4–5 with
        // secondaryText. Hidden steps 1 and 2 are coloured too, though they are not visible.
        for (i in 1..5) {
            when {
                i <= step -> {
                    when (i) {
                        1 -> binding.step1.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.FSR))
                        2 -> binding.step2.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.FSR))
                        3 -> binding.step3.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.FSR))
                        4 -> binding.step4.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.FSR))
                        5 -> binding.step5.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.FSR))
                    }
                }

                else -> {
                    when (i) {
                        1 -> binding.step1.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.secondaryText))
                        2 -> binding.step2.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.secondaryText))
                        3 -> binding.step3.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.secondaryText))
                        4 -> binding.step4.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.secondaryText))
                        5 -> binding.step5.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.secondaryText))
                    }
                }
            }
        }
    }

    /*
    Visibility of wizard steps 1 and 2
     */
    private fun showStepsWizard() {
        binding.step1.visibility = View.VISIBLE
        binding.step2.visibility = View.VISIBLE
    }

    /*
    Visibility of wizard steps 1 and 2
     */
    private fun hideStepsWizard() {
        binding.step1.visibility = View.GONE
        binding.step2.visibility = View.GONE
    }

    /*
   Change images and text of the UI step 1
     */
    private fun changeUIAdminPermissionStep1() {
        // Each changeUI method replaces the button's single click listener, so the button always
        // performs the action of the step on screen.
        actualStep = "STEP_1"
        updateColorWizard(1)
        binding.descriptionPermission.text =
            resources.getString(R.string.description_wizard_permission_step_1)
        val gifFromResource =
            GifDrawable(resources, R.raw.admin_permission)
        binding.imgAdminPermission.setImageDrawable(gifFromResource)
        binding.btnPermission.text = resources.getString(R.string.title_wizard_permission_step_1)
        binding.btnPermission.setOnClickListener {
            validateAdminPermissionStep1()
        }
    }

    /*
   Change images and text of the UI step 2
     */
    private fun changeUISamsungLicenseStep2() {
        actualStep = "STEP_2"
        updateColorWizard(2)
        binding.descriptionPermission.text =
            resources.getString(R.string.description_wizard_permission_step_2)
        val gifFromResource =
            GifDrawable(resources, R.raw.samsung_permission)
        binding.imgAdminPermission.setImageDrawable(gifFromResource)
        binding.btnPermission.text = resources.getString(R.string.title_wizard_permission_step_2)
        binding.btnPermission.setOnClickListener {
            // Shown before activation starts; the next timer tick dismisses it whether or not the
            // license is activated yet.
            loadingDialog.show()
            validateSamsungLicenseStep2()
        }
    }

    /*
   Change images and text of the UI step 3
     */
    private fun changeUIDNDOverrideStep3() {
        actualStep = "STEP_3"
        updateColorWizard(3)
        binding.descriptionPermission.text =
            resources.getString(R.string.description_wizard_permission_step_3)
        val gifFromResource =
            GifDrawable(resources, R.raw.dnd_permission)
        binding.imgAdminPermission.setImageDrawable(gifFromResource)
        binding.btnPermission.text = resources.getString(R.string.title_wizard_permission_step_3)
        binding.btnPermission.setOnClickListener {
            // Shown before leaving for system settings. Because onPause stops the ticks, it is
            // dismissed only by the first tick after returning.
            loadingDialog.show()
            validateDNDOverrideStep3()
        }
    }

    /*
   Change images and text of the UI step 4
     */
    private fun changeUIDrawOverlayStep4() {
        actualStep = "STEP_4"
        updateColorWizard(4)
        binding.descriptionPermission.text =
            resources.getString(R.string.description_wizard_permission_step_4)
        val gifFromResource =
            GifDrawable(resources, R.raw.draw_overlay_permission)
        binding.imgAdminPermission.setImageDrawable(gifFromResource)
        binding.btnPermission.text = resources.getString(R.string.title_wizard_permission_step_4)
        binding.btnPermission.setOnClickListener {
            validateDrawOverlayStep4()
        }
    }

    /*
   Change images and text of the UI step 5
     */
    private fun changePushNotificationsStep5() {
        actualStep = "STEP_5"
        updateColorWizard(5)
        binding.descriptionPermission.text =
            resources.getString(R.string.description_wizard_permission_step_5)
        val gifFromResource =
            GifDrawable(resources, R.raw.push_notifications_permission)
        binding.imgAdminPermission.setImageDrawable(gifFromResource)
        binding.btnPermission.text = resources.getString(R.string.title_wizard_permission_step_5)
        binding.btnPermission.setOnClickListener {
            validatePushNotificationsStep5()
        }
    }

    /*
   Mark the permissions as ready and move the user to NavigationActivity
     */
    private fun finishPermissionProcess() {
        // Stores the flag before leaving, then finishAffinity closes this activity and those below
        // it in the task, so Back does not return to the wizard.
        SharedPreferencesManager.setPermissionsReady(context, true)
        startActivity(Intent(context, NavigationActivity::class.java))
        this.finishAffinity()
    }

    /*
    Runs every 5 seconds: dismisses the loading dialog, moves the wizard on if the permission of the
    current step has been granted in the meantime, and schedules itself again.
     */
    private fun stepForTimer() {
        // Dismissed on every tick, even when no dialog is showing or the step has not changed.
        loadingDialog.dismiss()
        // "STEP_1" has no branch, so step 1 moves on only when onResume runs
        // validatePermissionsWizard again.
        when (actualStep) {
            "STEP_2" -> {
                continuousCheckStep2()
            }
            "STEP_3" -> {
                continuousCheckStep3()
            }
            "STEP_4" -> {
                continuousCheckStep4()
            }
            "STEP_5" -> {
                continuousCheckStep5()
            }
        }
        // Reposts unconditionally, so polling continues until onPause removes the callbacks.
        handler.postDelayed(runnable, 5000)
    }

    /**
     * Each check advances only one step per tick. For example, if the license is cached and DND
     * access is already granted, step 3 shows after one tick and step 4 after the next.
     */
    private fun continuousCheckStep2() {
        if (SharedPreferencesManager.getCacheKnoxLicenseActivated(context))
            changeUIDNDOverrideStep3()
    }

    /**
     * Moves to step 4 as soon as DND policy access is reported granted; otherwise step 3 stays on
     * screen.
     */
    private fun continuousCheckStep3() {
        if (getManager()!!.isNotificationPolicyAccessGranted)
            changeUIDrawOverlayStep4()
    }

    /**
     * Moves to step 5 once drawing over other apps is allowed.
     */
    private fun continuousCheckStep4() {
        if (Settings.canDrawOverlays(context))
            changePushNotificationsStep5()
    }

    /**
     * Checks the channel named by default_notification_channel_id, the same one
     * validatePermissionsWizard checks, so both paths finish on the same condition.
     */
    private fun continuousCheckStep5() {
        if (RequirementsHelper.areNotificationsEnabled(context,
                resources.getString(R.string.default_notification_channel_id)))
            finishPermissionProcess()
    }
}
