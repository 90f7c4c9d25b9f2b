/*
 * Checks that choosing a service environment in MainActivity stores its URL through
 * SharedPreferencesManager and moves on to LoginActivity, and that an environment already stored
 * skips the choice. Each test sets or clears the stored environment, builds MainActivity with
 * Robolectric and reads the intent it started from the activity's shadow, so the stored value is
 * what decides which path MainActivity takes.
 */
package com.callevik.primary_alerting

import com.callevik.primary_alerting.activities.LoginActivity
import com.callevik.primary_alerting.activities.MainActivity
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 1: picking the service environment. */
class EnvironmentTest : AppTest() {

    @Test
    fun eachRowStoresItsUrlAndOpensLogin() {
        // Each pair is a choice row and the URL it must store; the whole launch, click and check
        // is repeated once per row.
        for ((row, expected) in listOf(R.id.ivFsrSelect to "https://www.alerting-uk.example",
                R.id.ivBrwrSelect to "https://www.alerting-nl.example")) {
            // Clearing the stored environment first makes MainActivity show its rows; with a URL
            // still stored from the previous loop turn it would forward at once, as the second
            // test shows.
            SharedPreferencesManager.setAppEnvironment(context, null)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.findViewById<android.view.View>(row).performClick()
            assertEquals(expected, SharedPreferencesManager.getAppEnvironment(context))
            // The shadow's queue of started intents is read here, so this must be LoginActivity
            // and not some other screen.
            assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun storedEnvironmentForwardsAtOnceAndUuidIsKept() {
        // A stored environment alone is enough for MainActivity to start LoginActivity during
        // setup, without any click.
        SharedPreferencesManager.setAppEnvironment(context, url)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        val uuid = SharedPreferencesManager.getAppUUID(context)
        assertNotNull(uuid)
        // A second launch must reuse the UUID made on the first launch rather than generate a new
        // one.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(uuid, SharedPreferencesManager.getAppUUID(context))
    }
}
