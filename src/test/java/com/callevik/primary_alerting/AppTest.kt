package com.callevik.primary_alerting

import alertingserver.AlertingServer
import android.app.Application
import android.os.Looper
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.LoginResponse
import com.callevik.primary_alerting.models.User
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Base of the job tests: the alerting server stand-in on 127.0.0.1 as the app's only system,
 * Retrofit callbacks on the main looper as on a device, and media files that open.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: AlertingServer
    lateinit var url: String
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = AlertingServer()
        url = server.start()
        System.setProperty("primary_alerting.systems", url)
        useRetrofitMainLooper()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("primary_alerting.systems")
    }

    /** Logs in on the stand-in by the password grant and stores the credentials as the app does. */
    fun logIn(email: String = "anna@example.test"): LoginResponse {
        SharedPreferencesManager.setAppEnvironment(context, url)
        val result = runBlocking { RestApiService(context).doLogin(email, server.passwords[email]!!) }
        val credentials = result.response as LoginResponse
        SharedPreferencesManager.setUserCredentials(context, credentials)
        return credentials
    }

    /** Logs in and caches the current user, as LoginProcess does before the main screen. */
    fun logInWithUser(email: String = "anna@example.test") {
        logIn(email)
        RestApiService(context).getCurrentUser { SharedPreferencesManager.setUserInfo(context, it.response as User) }
        waitUntil("user cached") { SharedPreferencesManager.getUserInfo(context) != null }
    }

    /** Runs the main looper, as the device would, until the condition holds (or fails after 10 s). */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for the given time, for replies that should change nothing. */
    fun settle(millis: Long = 500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
