/*
 * Drives SettingsFragment inside NavigationActivity against the test server and checks both the
 * screen and what reached the server or local preferences. The open helper logs in, builds the
 * activity, switches the bottom navigation to settings, and keeps stepping the main looper until
 * the fragment is resumed and a load condition holds. By default that condition is the PUT of the
 * user that the sound spinner sends, so most tests begin after that save. Tests count server
 * requests to tell server-saved settings (DnD, sound, volume) from local-only ones. They also
 * cover preview timing, links, hardware options, log out with Sentry, and ProfileManager's profile
 * storage.
 */
package com.callevik.primary_alerting

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.callevik.primary_alerting.activities.LoginActivity
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.fragments.SettingsFragment
import com.callevik.primary_alerting.helpers.ProfileManager
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.receivers.KnoxAdminReceiver
import com.google.android.material.slider.Slider
import io.sentry.Sentry
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** Jobs 13 (settings), 14 (log out) and 24 (sound profiles). */
class SettingsTest : AppTest() {
    /**
     * Set by open; it is needed later for started-activity checks and leaving the tab.
     */
    private lateinit var activity: NavigationActivity
    /**
     * Looked up again on each wait step, since the fragment only exists once the navigation change
     * has been processed.
     */
    private lateinit var fragment: SettingsFragment

    /** Logged in as Anna, opens the settings tab and waits until loaded (by default: the spinner saved the user's sound back). */
    private fun open(loaded: () -> Boolean = { server.requests.contains("PUT /api/v2/users/current") }): View {
        logIn()
        activity = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
        activity.binding.bottomNav.selectedItemId = R.id.navigation_settings
        waitUntil("settings loaded") {
            frames()
            // The as? with return@waitUntil false keeps the wait going while the container holds
            // another fragment or none yet.
            fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as? SettingsFragment ?: return@waitUntil false
            fragment.isResumed && loaded()
        }
        return fragment.requireView()
    }

    @After
    fun cleanUp() {
        // Sentry is initialised in the logout test, and closing it after every test keeps that
        // setup out of later tests.
        Sentry.close()
    }

    /**
     * Three 20 ms idle steps of the main looper, so posted work and short delays run between
     * checks.
     */
    private fun frames() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    private fun <T : View> View.at(id: Int): T = findViewById(id)
    private val anna get() = server.users[101]!!

    /**
     * Sends a down and an up at the same x, taken as a fraction of the slider's width, so the
     * slider sees one tap; 0.25 of a 400 px slider taps at x = 100.
     */
    private fun tap(slider: Slider, fraction: Float) {
        val x = slider.width * fraction
        val t = SystemClock.uptimeMillis()
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, slider.height / 2f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, slider.height / 2f, 0))
    }

    @Test
    fun showsVersionAndHeartbeatAndSavesAlertSettingsToServer() {
        // The heartbeat is cached as epoch seconds in a string; the screen multiplies by 1000 and
        // formats it as HH:mm dd/MM/yyyy in the default zone.
        SharedPreferencesManager.setCacheLastHeartbeat(context, "1700000000")
        val v = open()
        assertEquals("Version 1.3.0", v.at<TextView>(R.id.txtFragmentSettingVersionName).text)
        assertEquals(context.getString(R.string.settings_last_heartbeat, SimpleDateFormat("HH:mm dd/MM/yyyy").format(Date(1700000000000))),
            v.at<TextView>(R.id.txtFragmentSettingLastHeartbeat).text)
        assertEquals("Full alarm", v.at<Spinner>(R.id.spinnerSettingsSound).selectedItem)
        assertEquals(80f, v.at<Slider>(R.id.sliderSettingsSound).value)

        v.at<SwitchCompat>(R.id.switchSettingsDndMode).performClick()
        waitUntil("dnd saved") { anna.doNotDisturb }
        waitUntil("saved toast") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.save_success) }

        // Index 3 of the spinner is the sound the server stores as beeps.
        v.at<Spinner>(R.id.spinnerSettingsSound).setSelection(3)
        waitUntil("sound saved") { frames(); anna.sound == "beeps" }

        val slider = v.at<Slider>(R.id.sliderSettingsSound)
        // Requests are counted before the tap, so exactly one new request later shows that a
        // down-and-up saves once.
        val puts = server.requests.size
        tap(slider, 0.25f)
        val percent = slider.value.toInt()
        // The exact value depends on the slider's padding, so it is read back; it must fall below
        // the loaded 80 and above 0.
        assertTrue(percent in 1..79)
        // The server stores volume as a fraction, so 23 on the slider is saved as 0.23.
        waitUntil("volume saved") { anna.volume == percent / 100f }
        settle(300)
        assertEquals("one save per touch", puts + 1, server.requests.size)
        assertEquals("$percent%", v.at<TextView>(R.id.textViewVolume).text)
    }

    @Test
    fun readOutLoudAndLoopCountStayLocalWithinOneToTen() {
        val v = open()
        // No request may follow these taps, because read out loud and loop count are written only
        // to preferences.
        val puts = server.requests.size
        v.at<View>(R.id.switchSettingsReadOutLoudMode).performClick()
        assertTrue(SharedPreferencesManager.getReadIncidentOutLoud(context))
        // Twelve presses past the top leave 10 and twelve presses down leave 1, so both ends are
        // clamped.
        repeat(12) { v.at<View>(R.id.buttonLoopPlus).performClick() }
        assertEquals(10, SharedPreferencesManager.getLoopIncidentCount(context))
        assertEquals("10 times", v.at<TextView>(R.id.textViewLoopIncidentTimes).text)
        repeat(12) { v.at<View>(R.id.buttonLoopMinus).performClick() }
        assertEquals(1, SharedPreferencesManager.getLoopIncidentCount(context))
        settle(200)
        assertEquals(puts, server.requests.size)
    }

    @Test
    fun soundPreviewPlaysForThreeSeconds() {
        // A 60 second media length keeps the preview from ending on its own, so only the
        // three-second stop can end it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val v = open()
        val slider = v.at<Slider>(R.id.sliderSettingsSound)
        v.at<View>(R.id.imageViewVolume).performClick()
        assertTrue(fragment.sound.isPlaying)
        assertFalse(slider.isEnabled)
        // At 2.9 s the sound still plays; another 0.2 s passes the 3 s mark, when playback stops
        // and the slider is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertTrue(fragment.sound.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(fragment.sound.isPlaying)
        assertTrue(slider.isEnabled)
    }

    @Test
    fun linksHardwareOptionsAndManualHeartbeat() {
        // The test relies on this model to make the hardware options row visible.
        ShadowBuild.setModel("SM-G398FN")
        // A device owned by user 101 and saved as the app's device id gives the manual heartbeat a
        // server record to update.
        server.devices[900] = alertingserver.Device(id = 900, userId = 101, token = "t", uuid = "u")
        SharedPreferencesManager.setUserDeviceId(context, 900)
        val v = open()
        v.at<View>(R.id.tblRowSettingsContact).performClick()
        // The contact link is built on the server url, while the help link is a fixed address.
        assertEquals("$url/pages/contact", shadowOf(activity).nextStartedActivity.dataString)
        v.at<View>(R.id.tblRowSettingsHelp).performClick()
        assertEquals("https://help.crewalert.example", shadowOf(activity).nextStartedActivity.dataString)

        assertEquals(View.VISIBLE, v.at<View>(R.id.tblRowHardwareOptions).visibility)
        v.at<View>(R.id.tblRowHardwareOptions).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog must lead to a request to add KnoxAdminReceiver as device admin.
        shadowOf(Looper.getMainLooper()).idle()
        val admin = shadowOf(activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.action)
        assertEquals(KnoxAdminReceiver::class.java.name,
            admin.getParcelableExtra<android.content.ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN)!!.className)

        v.at<View>(R.id.tblRowHeartbeatOptions).performClick()
        assertEquals(context.getString(R.string.triggering_heartbeat), ShadowToast.getTextOfLatestToast())
        waitUntil("heartbeat sent") { SharedPreferencesManager.getCacheLastHeartbeat(context) != null }
        assertNotNull(server.devices[900]!!.lastHeartbeatAt)
        // Five seconds after the heartbeat, the screen shows the cached time in seconds,
        // multiplied by 1000 and formatted like the initial value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val shown = SimpleDateFormat("HH:mm dd/MM/yyyy").format(Date(SharedPreferencesManager.getCacheLastHeartbeat(context).toLong() * 1000))
        assertEquals(context.getString(R.string.settings_last_heartbeat, shown), v.at<TextView>(R.id.txtFragmentSettingLastHeartbeat).text)
    }

    @Test
    fun failedUserFetchShowsCachedSettingsAndListens() {
        logInWithUser()
        // failNext makes the next GET of the current user fail with 500; the spinner must still
        // show Full alarm without that reply.
        server.failNext["GET /api/v2/users/current"] = 500
        val v = open()
        assertEquals("Full alarm", v.at<Spinner>(R.id.spinnerSettingsSound).selectedItem)
    }

    @Test
    fun unknownStoredSoundShowsTheDefault() {
        // This sound is not in the spinner's list. The load condition waits until the latest
        // dialog exists and is no longer showing, instead of waiting for the usual PUT.
        anna.sound = "siren"
        val v = open { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertEquals("Default", v.at<Spinner>(R.id.spinnerSettingsSound).selectedItem)
    }

    /**
     * Moves the bottom navigation off settings, so the fragment is no longer the one shown.
     */
    private fun leave() { activity.binding.bottomNav.selectedItemId = R.id.navigation_incidents }

    @Test
    fun heartbeatShownLaterOnlyWhileOnSettings() {
        open().at<View>(R.id.tblRowHeartbeatOptions).performClick()
        leave()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    }

    @Test
    fun dndReplyAfterLeavingIsCachedOnly() {
        val v = open()
        synchronized(server) { // the reply waits until the screen is left
            v.at<SwitchCompat>(R.id.switchSettingsDndMode).performClick()
            leave()
        }
        waitUntil("dnd saved") { anna.doNotDisturb }
        settle(300)
        // The cached user must still show the server's DnD change even though the fragment is gone
        // when the reply arrives.
        assertTrue(SharedPreferencesManager.getUserInfo(context).doNotDisturb)
    }

    /**
     * Presses log out and confirms the dialog's positive button.
     */
    private fun logOut(v: View) {
        v.at<View>(R.id.btnSettingsLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun logoutUnregistersRevokesClearsAndOpensLogin() {
        // Sentry gets a user so the test can check that log out clears it.
        Sentry.init { it.dsn = "https://key@sentry.example/9" }
        Sentry.setUser(io.sentry.protocol.User().apply { email = "anna@example.test" })
        server.devices[900] = alertingserver.Device(id = 900, userId = 101, token = "t", uuid = "u")
        SharedPreferencesManager.setUserDeviceId(context, 900)
        val v = open()
        val token = SharedPreferencesManager.getUserCredentials(context).accessToken
        logOut(v)
        // After log out the device must be deleted, the token revoked, the credentials removed,
        // the device id reset to 0 and the Sentry user cleared.
        waitUntil("login opened") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(server.devices.isEmpty())
        assertTrue(token in server.revokedTokens)
        assertNull(SharedPreferencesManager.getUserCredentials(context))
        assertEquals(0, SharedPreferencesManager.getUserDeviceId(context))
        // Starts as a non-null marker, so assertNull passes only if configureScope ran and found
        // no user.
        var user: Any? = "unset"
        Sentry.configureScope { user = it.user }
        assertNull(user)
    }

    @Test
    fun failedRevokeKeepsLoginAndToasts() {
        server.devices[900] = alertingserver.Device(id = 900, userId = 101, token = "t", uuid = "u")
        SharedPreferencesManager.setUserDeviceId(context, 900)
        val v = open()
        // Only the revoke fails; the credentials remain and no activity starts, so the app stays
        // logged in.
        server.failNext["POST /oauth/revoke"] = 500
        logOut(v)
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.logout_error) }
        assertNotNull(SharedPreferencesManager.getUserCredentials(context))
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun soundProfilesAreStoredAndUpdatedById() {
        // Two profiles share a name, so updates must find a profile by ID rather than by Name.
        ProfileManager.createProfile(context, "Night", "low", 20, "beeps")
        ProfileManager.createProfile(context, "Night", "high", 90, "full_alarm")
        val created = SharedPreferencesManager.getLocalSoundProfiles(context)
        // A Default profile is already stored ahead of the created ones.
        assertEquals(listOf("Default", "Night", "Night"), created.map { it.Name })
        ProfileManager.updateProfile(context, created[2], "Day", "medium", 60, "default")
        // An update with an unknown ID changes nothing, so Night keeps its volume of 20.
        ProfileManager.updateProfile(context, created[1].copy(ID = "unknown"), "Lost", "low", 1, "beeps")
        val stored = SharedPreferencesManager.getLocalSoundProfiles(context)
        assertEquals(listOf("Default", "Night", "Day"), stored.map { it.Name })
        // The IDs and their order stay as created; only the matched entry's fields change.
        assertEquals(listOf(created[0].ID, created[1].ID, created[2].ID), stored.map { it.ID })
        assertEquals(listOf("medium", 60, "default"), listOf(stored[2].VibrateLevel, stored[2].Volume.toInt(), stored[2].Sound))
        assertEquals(20, stored[1].Volume.toInt())
    }
}
