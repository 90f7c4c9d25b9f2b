/*
 * Drives NavigationActivity under Robolectric and checks what the main screen shows: which
 * fragment fills the container, whether three warning views are visible, and that one repeating
 * alarm aimed at HeartbeatReceiver is scheduled. Each test logs in through the base class before
 * building the activity. Where notification state matters, the shadow NotificationManager is
 * changed after buildActivity and before setup, so the activity already sees that state when it is
 * created. Fragment checks poll with waitUntil because fragment swaps finish on later main-looper
 * passes.
 */
package com.callevik.primary_alerting

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.fragments.IncidentDetailFragment
import com.callevik.primary_alerting.fragments.RecentIncidentsFragment
import com.callevik.primary_alerting.fragments.SettingsFragment
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.receivers.HeartbeatReceiver
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 9: the main screen. */
class NavigationTest : AppTest() {

    /**
     * Returns whichever fragment currently sits in the container, so tests can match it by type;
     * it is null when nothing is attached.
     */
    private fun NavigationActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)
    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private fun NavigationActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun incidentsAndSettingsUnderBottomNavAndHeartbeatStarted() {
        logInWithUser("anna@example.test")
        val a = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
        // Waiting for the features-check counter to rise lets the group-features lookup finish
        // before the overlay assertions below run.
        waitUntil("features checked") { SharedPreferencesManager.getCacheEnabledFeaturesCheckCounter(context) > 0 }
        assertTrue(a.shown() is RecentIncidentsFragment)
        val nav = a.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Setting selectedItemId runs the same selection handling as a tap, so the switch to
        // settings and back tests the activity's navigation.
        nav.selectedItemId = R.id.navigation_settings
        waitUntil("settings shown") { a.shown() is SettingsFragment }
        nav.selectedItemId = R.id.navigation_incidents
        waitUntil("incidents shown") { a.shown() is RecentIncidentsFragment }
        // Notifications are left enabled in this test, so none of the three warnings should show.
        assertTrue(!a.visible(R.id.cvNonCriticalHeader) && !a.visible(R.id.cvCriticalOverlay) && !a.visible(R.id.cvFeaturesOverlay))

        // single() fails on zero alarms or on more than one, so a duplicated heartbeat
        // registration also fails the test.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // 5 * 60 * 1000 = 300000 ms, a five-minute repeat.
        assertEquals(5 * 60 * 1000L, alarm.interval)
        // The PendingIntent's saved intent shows which component the alarm will fire.
        assertEquals(HeartbeatReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun headerAndOverlaysFollowUserNotificationsAndGroupFeatures() {
        // Carla has do-not-disturb on and only a group without primary_alerting.
        logInWithUser("carla@example.test")
        val controller = Robolectric.buildActivity(NavigationActivity::class.java)
        val a = controller.get()
        val nm = shadowOf(a.getSystemService(NotificationManager::class.java))
        // This runs before setup, so the activity is created with notifications already off.
        nm.setNotificationsEnabled(false)
        controller.setup()
        assertTrue(a.visible(R.id.cvNonCriticalHeader))
        assertEquals(a.getString(R.string.non_critical_dnd_mode_on), a.findViewById<TextView>(R.id.txtNonCriticalHeader).text.toString())
        assertTrue(a.visible(R.id.cvCriticalOverlay))
        waitUntil("features overlay") { a.visible(R.id.cvFeaturesOverlay) }
        // The failed features check is stored as false, not left unset.
        assertTrue(!SharedPreferencesManager.getCacheEnabledFeaturesCheckValue(context))

        a.findViewById<View>(R.id.btnFeaturesOverlayFix).performClick()
        // The features overlay hides at once on the tap, with no wait.
        assertTrue(!a.visible(R.id.cvFeaturesOverlay))
        a.findViewById<View>(R.id.btnCriticalOverlayFix).performClick()
        // The critical fix button opens the system's per-app notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        nm.setNotificationsEnabled(true)
        // pause().resume() runs onResume again, where the overlay should follow the re-enabled
        // notifications.
        controller.pause().resume()
        assertTrue(!a.visible(R.id.cvCriticalOverlay))
    }

    @Test
    fun incidentIdExtraOpensThatIncident() {
        logInWithUser("anna@example.test")
        val intent = Intent(context, NavigationActivity::class.java).putExtra("incidentId", 202)
        val a = Robolectric.buildActivity(NavigationActivity::class.java, intent).setup().get()
        waitUntil("detail shown") { a.shown() is IncidentDetailFragment }
        // The detail fragment receives the whole incident as a parcelable under the "Incident"
        // key, not just the id from the extra.
        assertEquals(202, a.shown()!!.requireArguments().getParcelable<Incident>("Incident")!!.id)
    }
}
