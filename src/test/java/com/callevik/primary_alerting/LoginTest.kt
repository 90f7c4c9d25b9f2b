/*
 * Covers signing in with LoginActivity by password and by magic link, the LoginProcess that
 * follows, forgot password, relaunch while logged in, and the handling of device registration
 * failures. Password and magic link requests are tried against one or two systems, the second set
 * through the "primary_alerting.systems" property by withSecondSystem. Results are read from
 * started intents, dialogs, toasts, stored preferences and each server's request log, and
 * holdReplies delays one server reply so a test can look at the screen while it waits. Helpers
 * drain started intents into a list so a test can look back at everything opened.
 */
package com.callevik.primary_alerting

import alertingserver.AlertingServer
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CountDownLatch
import com.callevik.primary_alerting.activities.ActivityMagicLink
import com.callevik.primary_alerting.activities.ActivityPermissions
import com.callevik.primary_alerting.activities.LoginActivity
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.helpers.LoginProcess
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 2-7: password login, login process, magic link request and login, forgot password, relaunch. */
class LoginTest : AppTest() {
    /**
     * Kept across calls because reading an intent from the shadow removes it; tests clear it to
     * start counting afresh.
     */
    private val started = mutableListOf<Intent>()

    /** Every intent started so far in this test. */
    fun startedIntents(): List<Intent> {
        // Drains the shadow's queue into the list; the elvis break ends the loop at the first
        // null.
        while (true) started += shadowOf(context).nextStartedActivity ?: break
        return started
    }

    fun opened(cls: Class<*>) = startedIntents().any { it.component?.className == cls.name }

    fun loginActivity(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    fun LoginActivity.askMagicLink(user: String) {
        findViewById<View>(R.id.btnMagicLinkLayout).performClick()
        findViewById<EditText>(R.id.txtMagicLinkUsername).setText(user)
        findViewById<View>(R.id.btnMagicLinkLogin).performClick()
    }

    /** ActivityMagicLink as Android opens it for the link the e-mail carries. */
    fun openLink(token: String): ActivityMagicLink {
        // A view intent for the login link with the given token.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fsralerting://app/login/$token"))
        // Resolving through the package manager needs the manifest's intent filter to accept the
        // link; the !! fails the test otherwise.
        val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.component = ComponentName(target.packageName, target.name)
        return Robolectric.buildActivity(ActivityMagicLink::class.java, intent).setup().get()
    }

    fun LoginActivity.submit(user: String, password: String) {
        findViewById<EditText>(R.id.txtLoginUsername).setText(user)
        findViewById<EditText>(R.id.txtLoginPassword).setText(password)
        findViewById<View>(R.id.btnLoginDoLogin).performClick()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * With no dialog this gives the string "null", so a contains check is simply false.
     */
    fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text.toString()

    /** Holds the server's replies to "METHOD /path" until the returned latch is counted down. */
    fun AlertingServer.holdReplies(request: String) = CountDownLatch(1).also { hold[request] = it }

    /** A second system (alerting server stand-in) after the first; stopped at the end. */
    fun <T> withSecondSystem(block: (AlertingServer) -> T): T {
        val second = AlertingServer()
        // Two systems, comma separated, the test server first; sign-in tries them in this order.
        System.setProperty("primary_alerting.systems", url + "," + second.start())
        // The second server is shut down even when the block throws.
        try { return block(second) } finally { second.shutdown() }
    }

    @Test
    fun passwordLoginStoresCredentialsAndRunsLoginProcess() {
        val reply = server.holdReplies("POST /oauth/token")
        loginActivity().submit("anna@example.test", "anna-pass-1")
        // The screen is not blocked while the server answers: its loading dialog shows.
        assertTrue(dialog().isShowing && dialog().findViewById<View>(R.id.progressBar) != null)
        // Releasing the latch lets the token reply through, after which the process continues.
        reply.countDown()
        waitUntil("credentials") { SharedPreferencesManager.getUserCredentials(context) != null }
        val credentials = SharedPreferencesManager.getUserCredentials(context)
        assertTrue(server.tokens.containsKey(credentials.accessToken))
        // The environment stored is that of the system that accepted.
        assertEquals(url, SharedPreferencesManager.getAppEnvironment(context))
        waitUntil("permissions screen") { opened(ActivityPermissions::class.java) }
    }

    @Test
    fun loginProcessStoresUserRegistersDeviceAndOpensNavigation() {
        val activity = loginActivity()
        logIn()
        SharedPreferencesManager.setPermissionsReady(context, true)
        // With credentials and permissions ready, the process runs straight to navigation and
        // skips the permissions screen.
        LoginProcess(activity).doLogin(activity)
        waitUntil("navigation") { opened(NavigationActivity::class.java) }
        assertFalse(opened(ActivityPermissions::class.java))
        assertEquals("anna@example.test", SharedPreferencesManager.getUserInfo(context).Email)
        // Exactly one device was registered, and it carries the stored push token and UUID.
        val device = server.devices.values.single()
        assertEquals(101, device.userId)
        assertEquals(SharedPreferencesManager.getFCMToken(context), device.token)
        assertEquals(SharedPreferencesManager.getAppUUID(context), device.uuid)
        assertEquals(device.id, SharedPreferencesManager.getUserDeviceId(context))
        assertEquals("1.3.0", SharedPreferencesManager.getAppReleaseVersion(context))
        // LoginProcess finishes the activity it was given once navigation opens.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun magicLinkRequestOpensConfirmationWithEmail() {
        val reply = server.holdReplies("POST /api/v2/auth/magic_sign_in")
        loginActivity().askMagicLink("bram@example.test")
        assertTrue(dialog().isShowing && dialog().findViewById<View>(R.id.progressBar) != null)
        reply.countDown()
        waitUntil("confirmation screen") { opened(ActivityMagicLink::class.java) }
        // The confirmation screen is rebuilt from the very intent started, to check the address it
        // was given.
        val intent = startedIntents().single { it.component?.className == ActivityMagicLink::class.java.name }
        assertTrue(server.magicToken("bram@example.test") != null)
        val screen = Robolectric.buildActivity(ActivityMagicLink::class.java, intent).setup().get()
        assertTrue(screen.findViewById<TextView>(R.id.description_magic_link_success).text.contains("bram@example.test"))
    }

    @Test
    fun magicLinkRequestNeedsEmailAndEverySystemToAgree() = withSecondSystem { second ->
        val activity = loginActivity()
        activity.askMagicLink("")
        assertEquals(context.getString(R.string.username_empty), ShadowToast.getTextOfLatestToast())
        // An empty address is refused locally, before any request.
        assertEquals(listOf<String>(), server.requests)
        second.failNext["POST /api/v2/auth/magic_sign_in"] = 422
        activity.askMagicLink("anna@example.test")
        waitUntil("error") { dialogMessage().contains("Forced failure (422)") }
        // The first system got exactly one request and still no confirmation opened, because the
        // second refused with 422.
        assertEquals(listOf("POST /api/v2/auth/magic_sign_in"), server.requests)
        assertFalse(opened(ActivityMagicLink::class.java))
    }

    @Test
    fun magicLinkLogsInThroughTheSystemThatKnowsItsToken() = withSecondSystem { second ->
        loginActivity().askMagicLink("carla@example.test")
        waitUntil("link sent") { opened(ActivityMagicLink::class.java) }
        // Clearing the log lets the next assertion count only the link login.
        server.requests.clear()
        val reply = second.holdReplies("POST /oauth/token")
        // The link's screen opens while the server answers.
        openLink(second.magicToken("carla@example.test")!!)
        reply.countDown()
        waitUntil("credentials") { SharedPreferencesManager.getUserCredentials(context) != null }
        // The first system was asked once and refused; the second then accepted.
        assertEquals(listOf("POST /oauth/token"), server.requests)
        // The environment stored is the second system's.
        assertNotEquals(url, SharedPreferencesManager.getAppEnvironment(context))
        // The credentials belong to user 103, the one the link was made for.
        assertEquals(103, second.tokens[SharedPreferencesManager.getUserCredentials(context).accessToken]!!.userId)
        waitUntil("permissions screen") { opened(ActivityPermissions::class.java) }
        assertEquals("carla@example.test", SharedPreferencesManager.getUserInfo(context).Email)
    }

    @Test
    fun magicLinkRefusedEverywhereShowsLastError() = withSecondSystem { second ->
        second.failNext["POST /oauth/token"] = 503
        loginActivity()
        // An unknown token is refused by both; the dialog shows the second system's 503, the last
        // one tried.
        openLink("unknown-token")
        waitUntil("error") { dialogMessage().contains("Forced failure (503)") }
        assertNull(SharedPreferencesManager.getUserCredentials(context))
    }

    @Test
    fun forgotPasswordOffersBothSystemsResetPages() {
        // Positive and negative buttons each open one system's password reset page in a view
        // intent.
        for ((button, page) in listOf(DialogInterface.BUTTON_POSITIVE to "https://www.portal-one.example/users/password/new",
                DialogInterface.BUTTON_NEGATIVE to "https://www.portal-two.example/users/password/new")) {
            val activity = loginActivity()
            activity.findViewById<View>(R.id.txtForgotPassword).performClick()
            dialog().getButton(button).performClick()
            waitUntil("reset page") { startedIntents().any { it.action == Intent.ACTION_VIEW && it.dataString == page } }
        }
    }

    @Test
    fun relaunchWhileLoggedInChecksPushTokenWithoutNewLogin() {
        logIn()
        SharedPreferencesManager.setPermissionsReady(context, true)
        // A push token different from the one Firebase gives now, with device id and release
        // version already stored.
        SharedPreferencesManager.setFCMToken(context, "stale-token")
        SharedPreferencesManager.setUserDeviceId(context, 7)
        SharedPreferencesManager.setAppReleaseVersion(context, "1.3.0")
        server.requests.clear()
        loginActivity()
        // A changed push token registers the device again.
        waitUntil("navigation") { opened(NavigationActivity::class.java) }
        // The current Firebase token must be what the device was registered with again.
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, server.devices.values.single().token)
        assertEquals(token, SharedPreferencesManager.getFCMToken(context))
        // With the token unchanged, the next launch goes on at once.
        started.clear()
        server.requests.clear()
        loginActivity()
        waitUntil("navigation") { opened(NavigationActivity::class.java) }
        // No requests at all: a matching token, device and version let launch go straight on.
        assertEquals(listOf<String>(), server.requests)
    }

    @Test
    fun fieldsAreCheckedInOrderBeforeAnyRequest() {
        val activity = loginActivity()
        // The cases are checked in this order, each triple failing one rule further on: empty
        // name, a name that is not an address, empty password.
        for ((user, password, message) in listOf(Triple("", "", R.string.username_empty),
                Triple("anna", "", R.string.username_valid),
                Triple("anna@example.test", "", R.string.password_empty))) {
            activity.submit(user, password)
            assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(listOf<String>(), server.requests)
    }

    @Test
    fun offlineShowsNoInternetDialog() {
        val activity = loginActivity()
        @Suppress("DEPRECATION")
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        activity.submit("anna@example.test", "anna-pass-1")
        assertEquals(context.getString(R.string.no_internet_connection), dialogMessage())
        assertEquals(listOf<String>(), server.requests)
    }

    @Test
    fun systemsAreTriedInOrderAndFirstAcceptanceWins() = withSecondSystem { second ->
        // The first accepts: the second is never asked.
        loginActivity().submit("anna@example.test", "anna-pass-1")
        waitUntil("permissions screen") { opened(ActivityPermissions::class.java) }
        assertEquals(url, SharedPreferencesManager.getAppEnvironment(context))
        // The first system accepted, so the second was never asked.
        assertEquals(listOf<String>(), second.requests)
        // The first refuses, the second accepts: its credentials and environment are kept.
        started.clear()
        // Logged out again before the second attempt, so credentials come only from it.
        SharedPreferencesManager.clearLoginData(context)
        // A 401 from the first sends the attempt on to the second.
        server.failNext["POST /oauth/token"] = 401
        loginActivity().submit("anna@example.test", "anna-pass-1")
        waitUntil("credentials") { SharedPreferencesManager.getUserCredentials(context) != null }
        // Two token requests on the first system: one accepted earlier, one refused now.
        assertEquals(2, server.requests.count { it == "POST /oauth/token" })
        assertTrue(second.tokens.containsKey(SharedPreferencesManager.getUserCredentials(context).accessToken))
        assertNotEquals(url, SharedPreferencesManager.getAppEnvironment(context))
        waitUntil("permissions screen") { opened(ActivityPermissions::class.java) }
        // After the second accepts, the user is read from the second system.
        assertTrue(second.requests.contains("GET /api/v2/users/current"))
    }

    @Test
    fun allSystemsRefusingShowsTheLastMessage() = withSecondSystem { second ->
        server.failNext["POST /oauth/token"] = 401
        second.failNext["POST /oauth/token"] = 503
        loginActivity().submit("anna@example.test", "anna-pass-1")
        // Both refuse; the dialog shows the 503 from the second, the last system tried.
        waitUntil("error") { dialogMessage().contains("Forced failure (503)") }
        assertNull(SharedPreferencesManager.getUserCredentials(context))
    }

    /** Logged in, relaunches the login screen with the next device registration answered by status. */
    fun relaunchWithRegistrationFailing(status: Int, holdRefresh: Boolean = false): String {
        // logIn's access token is returned so a test can check whether it was replaced or revoked.
        val token = logIn().accessToken
        server.failNext["POST /api/v2/mobile_devices"] = status
        // Holding the token reply makes a refresh wait until the test releases it.
        if (holdRefresh) server.holdReplies("POST /oauth/token")
        loginActivity()
        return token
    }

    @Test
    fun deviceRegistration401RefreshesTokenAndRetries() {
        val before = relaunchWithRegistrationFailing(401, holdRefresh = true)
        // The refresh waits for the server without blocking the screen.
        waitUntil("registration refused") { server.requests.contains("POST /api/v2/mobile_devices") }
        // The refresh is still held; the screen must not have moved on.
        settle(300)
        // Removing the latch from the server's map and counting it down releases the held refresh.
        server.hold.remove("POST /oauth/token")!!.countDown()
        waitUntil("permissions screen") { opened(ActivityPermissions::class.java) }
        val after = SharedPreferencesManager.getUserCredentials(context).accessToken
        assertNotEquals(before, after)
        assertEquals(101, server.tokens[after]!!.userId)
        assertEquals(listOf("POST /api/v2/mobile_devices", "POST /oauth/token", "POST /api/v2/mobile_devices"),
            server.requests.filter { it.startsWith("POST") }.drop(1))
        assertEquals(server.devices.values.single().id, SharedPreferencesManager.getUserDeviceId(context))
    }

    @Test
    fun deviceRegistration403LogsOut() {
        val token = relaunchWithRegistrationFailing(403)
        waitUntil("back at login") { opened(LoginActivity::class.java) }
        // The logged-in screens are cleared, so Back cannot return to them.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started.last { it.component?.className == LoginActivity::class.java.name }.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(SharedPreferencesManager.getUserCredentials(context))
        // Logging out revokes the token on the server and removes the device.
        assertTrue(server.revokedTokens.contains(token))
        assertTrue(server.devices.isEmpty())
    }

    @Test
    fun otherRegistrationFailureOffersRetryOrLogout() {
        val token = relaunchWithRegistrationFailing(500)
        // A 500 is neither 401 nor 403, so a dialog offers retry instead of refreshing or logging
        // out.
        waitUntil("retry dialog") { ShadowDialog.getLatestDialog()?.isShowing == true &&
            dialog().getButton(DialogInterface.BUTTON_POSITIVE)?.text?.toString() == context.getString(R.string.retry_lbl) }
        // The dialog cannot be dismissed without a choice.
        assertFalse(shadowOf(dialog()).isCancelable)
        // Retry sends the registration again; it fails once more, and this time the user logs out.
        server.failNext["POST /api/v2/mobile_devices"] = 500
        val first = dialog()
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait needs a new dialog object, since the first one may still report itself showing.
        waitUntil("second retry dialog") { dialog() !== first && dialog().isShowing &&
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE)?.text?.toString() == context.getString(R.string.settings_logout) }
        assertEquals(2, server.requests.count { it == "POST /api/v2/mobile_devices" })
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil("back at login") { opened(LoginActivity::class.java) }
        assertNull(SharedPreferencesManager.getUserCredentials(context))
        assertTrue(server.revokedTokens.contains(token))
        // The permissions screen never opened, because registration never succeeded.
        assertFalse(opened(ActivityPermissions::class.java))
    }
}
