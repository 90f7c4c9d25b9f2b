/*
 * Checks the hardware options in settings and the static and instance helpers of Utils that read
 * the knox.api_level system property. The first test opens settings in NavigationActivity,
 * confirms the dialog behind the hardware options row and expects a device admin request for
 * KnoxAdminReceiver, then grants it with the property set and expects the row hidden after resume.
 * The second checks isKnoxDevice, the blocking dialog from checkApiLevel, and the text that log
 * and processException write into a TextView. The property is shared JVM state, so it is cleared
 * after every test.
 */
package com.callevik.primary_alerting

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.fragments.SettingsFragment
import com.callevik.primary_alerting.helpers.Utils
import com.callevik.primary_alerting.receivers.KnoxAdminReceiver
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

/** Job 22 from the settings (the wizard's side is in PermissionsTest) and job 25, the Knox helpers. */
class KnoxTest : AppTest() {

    /**
     * Without this, a level set in one test would make isKnoxDevice true in the next.
     */
    @After
    fun noKnox() { System.clearProperty("knox.api_level") }

    @Test
    fun settingsHardwareOptionsMakeTheAppDeviceAdmin() {
        // A fixed model is set before launch; the hardware options row is expected visible with
        // it.
        ShadowBuild.setModel("SM-G736B")
        logIn()
        val controller = Robolectric.buildActivity(NavigationActivity::class.java).setup()
        val a = controller.get()
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navigation_settings
        waitUntil("settings shown") { a.supportFragmentManager.findFragmentById(R.id.container) is SettingsFragment }
        val row = a.findViewById<View>(R.id.tblRowHardwareOptions)
        assertEquals(View.VISIBLE, row.visibility)
        // The row only gets its click listener once settings finish loading, so clicking earlier
        // would do nothing.
        waitUntil("settings loaded") { row.hasOnClickListeners() }
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val admin = ComponentName(a, KnoxAdminReceiver::class.java)
        val ask = shadowOf(a).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.action)
        // The request must name KnoxAdminReceiver as the admin component to add.
        assertEquals(admin, ask.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        // Granted on a Knox device: back from the prompt, the row is hidden.
        System.setProperty("knox.api_level", "33")
        shadowOf(a.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        // Pause and resume make the screen check admin state again, which hides the row.
        controller.pause().resume()
        assertEquals(View.GONE, row.visibility)
    }

    @Test
    fun knoxHelpersAsTheirCommentsSay() {
        assertFalse(Utils.isKnoxDevice())
        System.setProperty("knox.api_level", "30")
        assertTrue(Utils.isKnoxDevice())

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val text = TextView(activity)
        val utils = Utils(text, "KnoxTest")
        // The required level 30 equals the property's 30, so no dialog appears.
        utils.checkApiLevel(30, activity)
        assertNull("level high enough: no dialog", ShadowDialog.getLatestDialog())
        utils.checkApiLevel(31, activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The message is built with the device's level 30 and the required 31.
        assertEquals(activity.getString(R.string.api_level_message, 30, 31),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The dialog cannot be dismissed by cancelling.
        assertFalse(shadowOf(dialog).isCancelable)

        utils.log("hello")
        // A null exception adds nothing; the next call appends the exception's string and a blank
        // line.
        utils.processException(null, "KnoxTest")
        assertEquals("hello\n\n", text.text.toString())
        utils.processException(IllegalStateException("boom"), "KnoxTest")
        assertEquals("hello\n\njava.lang.IllegalStateException: boom\n\n", text.text.toString())
    }
}
