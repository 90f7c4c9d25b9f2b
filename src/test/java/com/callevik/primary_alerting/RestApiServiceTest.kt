/*
 * Exercises RestApiService's callback and suspend methods against the test server held by AppTest.
 * Each test checks what a method hands to its callback (code, message, parsed model) and what the
 * server recorded. Most tests log in first and then drive calls through the call helper, which
 * waits until the callback has filled in its result. The endpoint test depends on the order of its
 * calls, because later calls reuse the device id, push id and incident response that earlier calls
 * created, and its last assertion compares the server's whole request log. The other tests cover
 * time zones, missing credentials, failure mapping, the Retry annotation through ServiceBuilder,
 * and the Incident Parcel round trip.
 */
package com.callevik.primary_alerting

import android.os.Parcel
import com.callevik.primary_alerting.api.APIException
import com.callevik.primary_alerting.api.APIResponse
import com.callevik.primary_alerting.api.FailureException
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.api.Retry
import com.callevik.primary_alerting.api.ServiceBuilder
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.ConfirmPNReceived
import com.callevik.primary_alerting.models.Groups
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.models.RegisterMobileDevice
import com.callevik.primary_alerting.models.RegisterMobileDeviceResponse
import com.callevik.primary_alerting.models.RespondIncidentStatus
import com.callevik.primary_alerting.models.RevokeAccessToken
import com.callevik.primary_alerting.models.UpdateHeartbeatRequest
import com.callevik.primary_alerting.models.UpdateUser
import com.callevik.primary_alerting.models.UpdateUserDnD
import com.callevik.primary_alerting.models.UpdateUserSound
import com.callevik.primary_alerting.models.UpdateUserVolume
import com.callevik.primary_alerting.models.User
import java.io.IOException
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET

/** Job 23: the REST client (RestApiService and its callbacks) against the alerting server stand-in. */
class RestApiServiceTest : AppTest() {
    /**
     * A getter, so every access builds a new RestApiService and nothing the client holds is shared
     * between calls.
     */
    private val api get() = RestApiService(context)
    /**
     * The localised text the client reports as the message on some successes; the unregister and
     * refresh replies below are compared against it.
     */
    private val ok get() = context.getString(R.string.ok_label)

    /** Runs one callback call and the main looper until its result arrives. */
    private fun call(start: RestApiService.((APIResponse) -> Unit) -> Unit): APIResponse {
        // Nullable, so the wait can tell "no reply yet" from a reply; the callback may run later
        // on the main looper rather than inside start.
        var result: APIResponse? = null
        api.start { result = it }
        waitUntil("reply") { result != null }
        // Reaching this line means the wait saw a non-null result.
        return result!!
    }

    /**
     * Registration bodies differ only in the push token, so register and update can be told apart
     * by the token the server stores (push-1, then push-2).
     */
    private fun device(token: String) = RegisterMobileDevice(token, "com.callevik.primary_alerting", "uuid-1",
        "15", "1.3.0", "android", "robolectric", "phone", "35", false)

    @Test
    fun everyCallReachesItsEndpointWithTheTokenAndMapsTheReply() {
        val credentials = logIn()
        // The server's own user object, so the effects of the updates below can be read straight
        // from it.
        val user = server.users[101]!!
        assertEquals("anna@example.test", (call { getCurrentUser(it) }.response as User).Email)
        assertEquals(listOf("NTH"), (call { getGroups(it) }.response as List<*>).map { (it as Groups).ShortCode })
        assertEquals(listOf(201, 202, 204), (call { getRecentIncidents(it) }.response as List<*>).map { (it as Incident).id })
        assertEquals("House fire, one person missing", (call { getIncidentById(201, it) }.response as Incident).body)
        // Only the code is read from this reply; the effect is checked on the server user, whose
        // sound and volume match the request's second and third values.
        assertEquals(200, call { updateCurrentUser(UpdateUser(true, "beeps", 0.4f), it) }.code)
        assertEquals(Triple(true, "beeps", 0.4f), Triple(user.doNotDisturb, user.sound, user.volume))
        assertEquals(false, (call { updateCurrentUserDnD(UpdateUserDnD(false), it) }.response as User).doNotDisturb)
        assertEquals("siren", (call { updateCurrentUserSound(UpdateUserSound("siren"), it) }.response as User).soundNotification)
        // The volume reply is not read. The Triple below shows that DnD, sound and volume each
        // keep the last value written: false, siren and 0.9.
        call { updateCurrentUserVolume(UpdateUserVolume(0.9f), it) }
        assertEquals(Triple(false, "siren", 0.9f), Triple(user.doNotDisturb, user.sound, user.volume))
        val registered = call { registerMobileDevice(device("push-1"), it) } // 201 Created maps to 200
        assertEquals(200, registered.code)
        // The server-assigned id is reused for update, heartbeat and unregister, and it appears in
        // the expected request paths at the end.
        val id = (registered.response as RegisterMobileDeviceResponse).id
        assertEquals("push-2", (call { updateMobileDevice(id, device("push-2"), it) }.response as RegisterMobileDevice).Token)
        assertEquals("push-2", server.devices[id]!!.token)
        // The heartbeat reply is ignored; the check is the battery level (55) stored on the server
        // device.
        call { sendHeartbeat(id, UpdateHeartbeatRequest(55), it) }
        assertEquals(55, server.devices[id]!!.batteryLevel)
        // alertPayload gives the push data map, whose notification_id string names the server push
        // record to confirm.
        val push = server.alertPayload(201, "anna@example.test")["notification_id"]!!.toInt()
        call { confirmPushNotificationReceived(push, ConfirmPNReceived("delivered"), it) }
        assertEquals("delivered", server.pushNotifications[push]!!.status)
        call { confirmIncidentRespondStatus(201, 301, RespondIncidentStatus("acknowledged", "smartphone_app"), it) }
        // This is the server's own record, so the close call two steps later can be seen setting
        // its endTime.
        val response = server.incidents[201]!!.responses.first { it.id == 301 }
        assertEquals("acknowledged", response.status)
        // incidentResponseClose replies with the responding user, so its id is that of user 101.
        assertEquals(101, (call { incidentResponseClose(201, 301, it) }.response as User).id)
        assertNotNull(response.endTime)
        assertEquals(201, (call { closeIncident(201, it) }.response as Incident).id)
        assertNotNull(server.incidents[201]!!.endTime)
        // Unregistering must report the ok label as its message, not just a 200 code.
        val removed = call { unregisterMobileDevice(id, it) }
        assertEquals(200 to ok, removed.code to removed.message)
        assertNull(server.devices[id])
        // The login and refresh methods are suspend functions that return APIResponse directly, so
        // they run in runBlocking instead of through call.
        runBlocking {
            assertEquals(200, api.doMagicLinkLogin("anna@example.test", "app").code)
            val refreshed = api.doRefreshToken(credentials.refreshToken)
            assertEquals(200 to ok, refreshed.code to refreshed.message)
            // The refreshed access token must be in the server's token table, which shows that the
            // client parsed the new LoginResponse.
            assertNotNull(server.tokens[(refreshed.response as com.callevik.primary_alerting.models.LoginResponse).accessToken])
        }
        assertEquals(200, call { revokeAccessToken(RevokeAccessToken(credentials.accessToken), it) }.code)
        // The list holds only the revoked token, so no earlier call revoked one.
        assertEquals(listOf(credentials.accessToken), server.revokedTokens)
        val base = "/api/v2/"
        // The server logs method and path for every request. The first POST /oauth/token comes
        // from logIn. The four PUTs are the user, DnD, sound and volume updates, and the second
        // device PUT is the heartbeat, which shares the device path.
        assertEquals(listOf("POST /oauth/token", "GET ${base}users/current", "GET ${base}groups", "GET ${base}incidents",
            "GET ${base}incidents/201") + List(4) { "PUT ${base}users/current" } + listOf("POST ${base}mobile_devices",
            "PUT ${base}mobile_devices/$id", "PUT ${base}mobile_devices/$id", "PUT ${base}push_notifications/$push",
            "PUT ${base}incidents/201/incident_responses/301", "PUT ${base}incidents/201/incident_responses/301/close",
            "PUT ${base}incidents/201/close", "DELETE ${base}mobile_devices/$id", "POST ${base}auth/magic_sign_in",
            "POST /oauth/token", "POST /oauth/revoke"), server.requests)
    }

    @Test
    fun datesFromTheServerKeepTheirInstantInAnyZone() {
        logIn()
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"))
        try {
            val incident = call { getIncidentById(201, it) }.response as Incident
            assertEquals(server.incidents[201]!!.createdAt, incident.createdAt)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun withoutCredentialsEveryAuthenticatedCallGivesSessionExpiredUnsent() {
        SharedPreferencesManager.setAppEnvironment(context, url)
        val calls: List<RestApiService.((APIResponse) -> Unit) -> Unit> = listOf(
            { getCurrentUser(it) }, { getGroups(it) }, { getRecentIncidents(it) }, { getIncidentById(201, it) },
            { closeIncident(201, it) }, { incidentResponseClose(201, 301, it) },
            { updateCurrentUser(UpdateUser(true, "beeps", 0.4f), it) }, { updateCurrentUserDnD(UpdateUserDnD(true), it) },
            { updateCurrentUserSound(UpdateUserSound("beeps"), it) }, { updateCurrentUserVolume(UpdateUserVolume(0.4f), it) },
            { registerMobileDevice(device("p"), it) }, { updateMobileDevice(1, device("p"), it) },
            { unregisterMobileDevice(1, it) }, { sendHeartbeat(1, UpdateHeartbeatRequest(5), it) },
            { confirmPushNotificationReceived(1, ConfirmPNReceived("delivered"), it) },
            { confirmIncidentRespondStatus(201, 301, RespondIncidentStatus("acknowledged", "smartphone_app"), it) })
        val expired = context.getString(R.string.error_session_expired)
        // For each of the sixteen calls, result is read right after the call without any wait, so
        // the callback must already have run synchronously with 500 and the session-expired text.
        for (c in calls) {
            var result: APIResponse? = null
            api.c { result = it }
            assertEquals(500 to expired, result!!.code to result!!.message)
        }
        // Gives any late request time to reach the server before asserting that its log is empty.
        settle(200)
        assertEquals(listOf<String>(), server.requests)
    }

    @Test
    fun failedRepliesMapAsTheirCallbacksSay() {
        val credentials = logIn()
        // Only the access token is swapped for "expired", which the server answers with 401 on
        // authenticated calls.
        SharedPreferencesManager.setUserCredentials(context, credentials.copy(accessToken = "expired"))
        val user = call { getCurrentUser(it) } // passes the server's status and message on
        assertEquals(401, user.code)
        assertTrue(user.message, user.message.contains("The access token is invalid"))
        val groups = call { getGroups(it) } // every other callback reports a server error
        assertEquals(500 to context.getString(R.string.error_server), groups.code to groups.message)
        // With the server shut down the request fails below HTTP, which maps to a null code and
        // the generic error.
        server.shutdown()
        val offline = call { getGroups(it) }
        assertEquals(null to context.getString(R.string.error_generic), offline.code to offline.message)
    }

    @Test
    fun validateErrorsOnFailureMapsCodes() {
        val generic = context.getString(R.string.error_generic)
        // Passes the throwable with a "test " prefix and keeps only code and message. The cases
        // below mark the ranges: 401 means wrong credentials, 500 and 599 are server errors, 404
        // and 600 fall to the generic text, and throwables other than APIException give a null
        // code.
        fun map(t: Throwable) = api.validateErrorsOnFailure(t, "test ").let { it.code to it.message }
        assertEquals(401 to context.getString(R.string.error_wrong_credentials), map(APIException(401, "x")))
        assertEquals(500 to context.getString(R.string.error_server), map(APIException(500, "x")))
        assertEquals(599 to context.getString(R.string.error_server), map(APIException(599, "x")))
        assertEquals(404 to generic, map(APIException(404, "x")))
        assertEquals(600 to generic, map(APIException(600, "x")))
        assertEquals(null to generic, map(FailureException("x")))
        assertEquals(null to generic, map(IOException("x")))
    }

    interface PingApi {
        @Retry(max = 2)
        @GET("ping")
        fun retried(): Call<Void>

        @GET("ping")
        fun once(): Call<Void>
    }

    @Test
    fun retryMarkedCallsAreRetriedOnNetworkFailure() {
        val mock = MockWebServer()
        // Starts unlimited, so every request is cut off until the test lowers the count; the
        // dispatcher decrements it on each request.
        var failures = Int.MAX_VALUE
        mock.dispatcher = object : Dispatcher() {
            // DISCONNECT_AFTER_REQUEST reads the request and then drops the connection, so the
            // client sees an IOException instead of an HTTP status.
            override fun dispatch(request: RecordedRequest) = if (failures-- > 0)
                MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else MockResponse()
        }
        mock.start()
        SharedPreferencesManager.setAppEnvironment(context, mock.url("/").toString())
        // Built through ServiceBuilder, so the client it wires, including its handling of @Retry,
        // is the one under test.
        val ping = ServiceBuilder(context).buildService(PingApi::class.java)
        // Returns the status code on a response or the Throwable on failure, so one helper serves
        // both outcomes.
        fun run(c: Call<Void>): Any {
            var result: Any? = null
            c.enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) { result = response.code() }
                override fun onFailure(call: Call<Void>, t: Throwable) { result = t }
            })
            waitUntil("ping") { result != null }
            return result!!
        }
        assertTrue(run(ping.once()) is IOException)
        // Counts the requests a single unretried call makes; this is measured rather than assumed
        // to be 1, since the HTTP client may itself repeat a dropped request.
        val once = mock.requestCount
        assertTrue(run(ping.retried()) is IOException)
        assertEquals(3 * once, mock.requestCount - once) // tried, then retried max (2) times
        // Allowing 2 × once failures lets the first try and the first retry fail. With once = 1,
        // for example, requests 1 and 2 disconnect and the second retry gets 200.
        failures = 2 * once
        assertEquals(200, run(ping.retried()))
        mock.shutdown()
    }

    @Test
    fun incidentSurvivesParcelRoundTrip() {
        logIn()
        for (id in listOf(201, 204)) { // with and without address
            val incident = call { getIncidentById(id, it) }.response as Incident
            val parcel = Parcel.obtain()
            incident.writeToParcel(parcel, 0)
            // The read position must go back to 0 before reading, or createFromParcel would start
            // after the written data.
            parcel.setDataPosition(0)
            assertEquals(incident, Incident.CREATOR.createFromParcel(parcel))
            // No bytes left over shows that createFromParcel read exactly what writeToParcel
            // wrote.
            assertEquals(0, parcel.dataAvail())
            parcel.recycle()
        }
    }
}
