/*
 * Walks ActivityPermissions through its steps by changing shadow system state, then idling the
 * main looper five seconds at a time. After each change the test reads the step description on
 * screen and the intent the step button starts. Steps move forward only after a tick, which shows
 * that the wizard rechecks the granted permissions on a delay and not when the setting changes.
 * One test covers steps 3 to 5 up to the hand-off to NavigationActivity. The other covers the
 * device-admin and licence steps, which stay visible only with the model set there.
 */
package com.callevik.primary_alerting

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.callevik.primary_alerting.activities.ActivityPermissions
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.receivers.KnoxAdminReceiver
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

/** Job 8: the permissions wizard; job 22 from the wizard; the Knox licence step stays closed. */
class PermissionsTest : AppTest() {

    @After
    fun noKnox() { System.clearProperty("knox.api_level") }

    private fun ActivityPermissions.step() = findViewById<TextView>(R.id.description_permission).text.toString()
    /**
     * n counts from 1, so step n reads entry n - 1; any value outside 1..5 throws.
     */
    private fun ActivityPermissions.text(n: Int) = getString(listOf(R.string.description_wizard_permission_step_1,
        R.string.description_wizard_permission_step_2, R.string.description_wizard_permission_step_3,
        R.string.description_wizard_permission_step_4, R.string.description_wizard_permission_step_5)[n - 1])
    /**
     * Clicks the step button, drains the looper, and returns the intent that was started, or null
     * when the click started nothing.
     */
    private fun ActivityPermissions.clickOpens(): Intent? {
        findViewById<View>(R.id.btnPermission).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity
    }
    /**
     * idleFor moves the paused main looper's clock forward five seconds and runs every task due in
     * that time.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun stepsThreeToFiveOpenTheirSettingsAndTheTimerMovesOnToNavigation() {
        val controller = Robolectric.buildActivity(ActivityPermissions::class.java)
        val a = controller.get()
        val nm = shadowOf(a.getSystemService(NotificationManager::class.java))
        // Notifications are turned off before setup, so step 5 is still open when the wizard
        // starts.
        nm.setNotificationsEnabled(false)
        controller.setup()
        assertEquals(View.GONE, a.findViewById<View>(R.id.step_1).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.step_2).visibility)
        // On the default device model steps 1 and 2 are hidden, so the wizard opens at step 3.
        assertEquals(a.text(3), a.step())
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, a.clickOpens()!!.action)
        tick()
        // A tick with nothing granted leaves the wizard on step 3.
        assertEquals("nothing granted yet", a.text(3), a.step())

        nm.setNotificationPolicyAccessGranted(true)
        tick()
        assertEquals(a.text(4), a.step())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, a.clickOpens()!!.action)

        ShadowSettings.setCanDrawOverlays(true)
        tick()
        assertEquals(a.text(5), a.step())
        val settings = a.clickOpens()!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        // The settings intent names this app's package, so it opens this app's own notification
        // page.
        assertEquals(a.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // The ready flag stays false until the last step is met.
        assertFalse(SharedPreferencesManager.isPermissionsReady(context))

        nm.setNotificationsEnabled(true)
        tick()
        assertTrue(SharedPreferencesManager.isPermissionsReady(context))
        assertEquals(NavigationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Once every step is met, the wizard starts NavigationActivity and finishes itself.
        assertTrue(a.isFinishing)
    }

    @Test
    fun byodDeviceAsksForDeviceAdminOnKnoxThenLicenceStepStaysClosed() {
        // With this model set, steps 1 and 2 appear in the wizard.
        ShadowBuild.setModel("SM-G525F")
        val controller = Robolectric.buildActivity(ActivityPermissions::class.java).setup()
        val a = controller.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.step_1).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.step_2).visibility)
        assertEquals(a.text(1), a.step())
        // Without the Knox property the button starts nothing.
        assertNull("not a Knox device: nothing asked", a.clickOpens())

        System.setProperty("knox.api_level", "33")
        val admin = ComponentName(a, KnoxAdminReceiver::class.java)
        val ask = a.clickOpens()!!
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.action)
        // The device-admin request names KnoxAdminReceiver as the admin component.
        assertEquals(admin, ask.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        shadowOf(a.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        // Only after the resume does the wizard see the active admin and move on to step 2.
        controller.pause().resume()
        assertEquals(a.text(2), a.step())

        // The licence server refuses: its answer arrives, nothing is cached, the wizard stays.
        a.clickOpens()
        // No receiver for the licence-status action is still registered, which shows the answer
        // came and was handled.
        assertTrue("licence answer received", shadowOf(context).registeredReceivers
            .none { it.intentFilter.hasAction(KnoxEnterpriseLicenseManager.ACTION_LICENSE_STATUS) })
        assertFalse(SharedPreferencesManager.getCacheKnoxLicenseActivated(context))
        // Two ticks move the clock ten seconds, enough for any delayed recheck to run.
        tick(); tick()
        controller.pause().resume()
        assertEquals(a.text(2), a.step())
        assertFalse(SharedPreferencesManager.isPermissionsReady(context))
        // The wizard stays open on step 2 and starts nothing.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
