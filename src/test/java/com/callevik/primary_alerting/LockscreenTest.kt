/*
 * Checks ActivityLockscreen, the screen an alert's full-screen intent opens over the lock screen.
 * After the login setup, receiveAlert posts an alert; the first test launches the screen from that
 * notification's intent, sees the incident and accepts it, which closes the screen while the
 * answer goes to the server. The second covers a launch without an alert and an alert whose answer
 * time has passed, where the incident comes from the cache and no answer is offered.
 */
package com.callevik.primary_alerting

import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.callevik.primary_alerting.activities.ActivityLockscreen
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 19: the alert over the lock screen (ActivityLockscreen, the alert's full-screen intent). */
class LockscreenTest : AppTest() {

    @Before
    fun logInAsLoginProcessDoes() {
        logInWithUser()
        grantAlertPermissions()
        cacheIncidentList()
    }

    private fun ActivityLockscreen.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun ActivityLockscreen.body() = findViewById<TextView>(R.id.txtDetailIncidentBody).text.toString()
    private fun ActivityLockscreen.closeTabShown() = findViewById<TabLayout>(R.id.inciDetailsTabLayout).getTabAt(1)!!.view.visibility == View.VISIBLE

    @Test
    fun showsCurrentAlertAndAcceptsIt() {
        receiveAlert(201)
        // The notification id equals the incident id, so 201 finds this alert's notification.
        val fullScreen = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(201).fullScreenIntent
        // The intent saved in the PendingIntent is the one the system would start, so the screen
        // gets the same extras as a real alert.
        val activity = Robolectric.buildActivity(ActivityLockscreen::class.java, shadowOf(fullScreen).savedIntent).setup().get()
        waitUntil("incident shown") { activity.body() == "House fire, one person missing" }
        assertTrue(activity.visible(R.id.layoutConfirmationButtons))
        // A current, answerable alert shows neither the notice nor the close tab.
        assertEquals(listOf(false, false), listOf(activity.visible(R.id.txtIncidentDetailNoLongerResponse), activity.closeTabShown()))

        activity.findViewById<View>(R.id.btnIncidentAccept).performClick()
        // The screen finishes on the click itself, before the server has acknowledged.
        assertTrue(activity.isFinishing)
        waitUntil("accepted on the server") { server.incidents[201]!!.responses.first { it.id == 301 }.status == "acknowledged" }
    }

    @Test
    fun missingOrExpiredAlertOffersNoAnswer() {
        // Started with no alert at all, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ActivityLockscreen::class.java).setup().get().isFinishing)

        receiveAlert(202) // its answer time passed long ago; the server cannot be read, the cache can
        server.failNext["GET /api/v2/incidents/202"] = 500
        val activity = Robolectric.buildActivity(ActivityLockscreen::class.java).setup().get()
        // These are checked before the incident loads, so the screen decides from the alert's time
        // alone.
        assertEquals(listOf(false, true), listOf(activity.visible(R.id.layoutConfirmationButtons), activity.visible(R.id.txtIncidentDetailNoLongerResponse)))
        // The body comes from the cached incident list, since the read fails with 500.
        waitUntil("cached incident shown") { activity.body() == "People trapped in a lift" }
        assertTrue(activity.closeTabShown())
    }
}
