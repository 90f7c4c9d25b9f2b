/*
 * Wraps the app's REST endpoints so that callers get each outcome as an APIResponse holding a
 * status code, a message and a payload. Login, magic-link login and token refresh are suspend
 * calls on the restApi proxy made once in the constructor, and they return their result directly.
 * The remaining calls build a fresh proxy from ServiceBuilder(_ctx) per request and enqueue it
 * with a callback object that receives onResult and this service. All of them except
 * revokeAccessToken first read the stored credentials from SharedPreferencesManager and send the
 * access token as a Bearer header. validateErrorsOnFailure maps a Throwable to an APIResponse with
 * a localized message.
 */
package com.callevik.primary_alerting.api

import android.content.Context
import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.ConfirmPNReceived
import com.callevik.primary_alerting.models.MagicLinkLogin
import com.callevik.primary_alerting.models.RegisterMobileDevice
import com.callevik.primary_alerting.models.RespondIncidentStatus
import com.callevik.primary_alerting.models.RevokeAccessToken
import com.callevik.primary_alerting.models.UpdateHeartbeatRequest
import com.callevik.primary_alerting.models.UpdateUser
import com.callevik.primary_alerting.models.UpdateUserDnD
import com.callevik.primary_alerting.models.UpdateUserSound
import com.callevik.primary_alerting.models.UpdateUserVolume
import java.net.HttpURLConnection
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Holds no session state of its own: credentials are read from shared preferences on every
 * authenticated call, so a login or logout elsewhere takes effect on the next call without
 * rebuilding this object.
 */
class RestApiService {
    /**
     * Built once at construction and used only by the three suspend methods; the enqueue-based
     * methods ignore it and build their own proxy each time.
     */
    private var restApi: RestApi
    /**
     * Used both to resolve string resources for messages and as the key into
     * SharedPreferencesManager; since it is a public var, reassigning it changes the context that
     * all later calls use.
     */
    var _ctx: Context

    /**
     * Builds restApi with ServiceBuilder's single-argument form, the same form the enqueue-based
     * methods use for each request.
     */
    constructor(ctx: Context) {
        _ctx = ctx
        restApi = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )
    }
    /**
     * Passes the given client and Retrofit instance to ServiceBuilder. They reach only
     * restApi, so only doLogin, doMagicLinkLogin and doRefreshToken use them.
     */
    constructor(ctx: Context, okHttpClient: OkHttpClient, retrofitData: Retrofit) {
        _ctx = ctx
        restApi = ServiceBuilder(
            _ctx, okHttpClient,
            retrofitData
        ).buildService(
            RestApi::class.java
        )
    }
    /**
     * Runs the request on the caller's coroutine; a transport failure raised by the suspend
     * Retrofit call is not caught here and reaches the caller as an exception rather than as an
     * APIResponse.
     */
    suspend fun doLogin(username: String, password: String): APIResponse {
        val response =
            restApi.doLogin(username, password, "password")
        // On a non-2xx reply the server's error body text becomes the message; the !! assumes an
        // unsuccessful Retrofit response always carries an error body.
        return if (!response.isSuccessful) {
            APIResponse(
                response.code(),
                response.errorBody()!!.string(),
                null
            )
        } else {
            // Any 2xx code is reported as HTTP_OK, so a 201 or 204 from the server reaches the
            // caller as 200 with the ok_label message and whatever body() returned, which may be
            // null.
            APIResponse(
                HttpURLConnection.HTTP_OK,
                _ctx.resources.getString(R.string.ok_label),
                response.body()
            )
        }
    }

    /**
     * Wraps username and app_id in a MagicLinkLogin body and maps the reply exactly as doLogin
     * does: the server's error text with the real code on failure, 200 and ok_label on success.
     */
    suspend fun doMagicLinkLogin(username: String, app_id: String): APIResponse {
        val response = restApi.doMagicLinkLogin(MagicLinkLogin(username, app_id))
        return if (!response.isSuccessful) {
            APIResponse(
                response.code(),
                response.errorBody()!!.string(),
                null
            )
        } else {
            APIResponse(
                HttpURLConnection.HTTP_OK,
                _ctx.resources.getString(R.string.ok_label),
                response.body()
            )
        }
    }

    /**
     * Unlike the other enqueue-based calls, this one needs no stored credentials and sends no
     * Authorization header, so it can still run after the saved session has been cleared.
     */
    fun revokeAccessToken(data: RevokeAccessToken, onResult: (APIResponse) -> Unit) {
        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        // enqueue returns at once; onResult is invoked later, from the callback, when the request
        // finishes.
        service.revokeAccessToken(data).enqueue(
            RevokeAccessTokenCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Uses the same restApi proxy and response mapping as doLogin, sending the given refresh token
     * with the fixed string "refresh_token"; it does not itself store any token it receives.
     */
    suspend fun doRefreshToken(refreshToken: String): APIResponse {
        val response =
            restApi.doRefreshToken(refreshToken, "refresh_token")
        return if (!response.isSuccessful) {
            APIResponse(
                response.code(),
                response.errorBody()!!.string(),
                null
            )
        } else {
            APIResponse(
                HttpURLConnection.HTTP_OK,
                _ctx.resources.getString(R.string.ok_label),
                response.body()
            )
        }
    }

    /**
     * Shows the pattern repeated by every authenticated method below: check for credentials, build
     * a proxy, format the Bearer header and enqueue with a call-specific callback.
     */
    fun getRecentIncidents(onResult: (APIResponse) -> Unit) {
        // Without stored credentials no request is sent and the caller gets an immediate error
        // response instead.
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            // This path calls onResult synchronously, before the method returns, with code 500 and
            // the session-expired message; callers cannot rely on the result always arriving
            // later.
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            // Skipping the rest avoids the !! on the stored credentials below.
            return
        }

        // A new proxy per call means each request is made with ServiceBuilder's default setup for
        // _ctx, not with any client passed to the three-argument constructor.
        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        // Credentials are read a second time here; the !! relies on the check above having found
        // them present.
        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        // For an access token "abc" this yields the header value "Bearer abc".
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        // The callback is given this service together with onResult; how the reply is turned into
        // an APIResponse lives in GetRecentIncidentsCallback.
        service.getRecentIncidents(authHeader).enqueue(
            GetRecentIncidentsCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Same guard, proxy and Bearer header as getRecentIncidents, with incidentId passed through to
     * the request unchanged.
     */
    fun getIncidentById(incidentId: Int, onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        // The reply is handled by GetIncidentByIdCallback, which receives onResult and this
        // service.
        service.getIncidentById(authHeader, incidentId).enqueue(
            GetIncidentByIdCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Follows the same credential guard and Bearer header pattern; closing is a single request for
     * incidentId, with no local state changed here.
     */
    fun closeIncident(incidentId: Int, onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.closeIncident(authHeader, incidentId).enqueue(
            CloseIncidentCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Needs both the incident and the response identifiers; both go to the request unchanged, in
     * that order after the header.
     */
    fun incidentResponseClose(
        incidentId: Int,
        responseId: Int,
        onResult: (APIResponse) -> Unit
    ) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        // Argument order is header, incidentId, responseId; swapping the two Int values would
        // still compile but would address a different response.
        service.incidentResponseClose(authHeader, incidentId, responseId).enqueue(
            IncidentResponseCloseCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Same guard and header pattern; the user returned by the server reaches the caller only
     * through GetCurrentUserCallback.
     */
    fun getCurrentUser(onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.getCurrentUser(authHeader).enqueue(
            GetCurrentUserCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Sends the whole UpdateUser object as given; this method does not validate or merge any of
     * its fields.
     */
    fun updateCurrentUser(data: UpdateUser, onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.updateCurrentUser(authHeader, data).enqueue(
            UpdateCurrentUserCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Same pattern as updateCurrentUser, carrying an UpdateUserDnD body instead.
     */
    fun updateCurrentUserDnD(data: UpdateUserDnD, onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.updateCurrentUserDnD(authHeader, data).enqueue(
            UpdateCurrentUserDnDCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Same pattern, carrying an UpdateUserSound body.
     */
    fun updateCurrentUserSound(data: UpdateUserSound, onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.updateCurrentUserSound(authHeader, data).enqueue(
            UpdateCurrentUserSoundCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Same pattern, carrying an UpdateUserVolume body.
     */
    fun updateCurrentUserVolume(data: UpdateUserVolume, onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.updateCurrentUserVolume(authHeader, data).enqueue(
            UpdateCurrentUserVolumeCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Registers the device with the credentials stored at call time, so it only succeeds once a
     * session has been saved.
     */
    fun registerMobileDevice(data: RegisterMobileDevice, onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.registerMobileDevice(authHeader, data).enqueue(
            RegisterMobileDeviceCallback(onResult, this)
        )
    }

    /**
     * Reuses the RegisterMobileDevice body type for updates, addressed by deviceId.
     */
    fun updateMobileDevice(
        deviceId: Int,
        data: RegisterMobileDevice,
        onResult: (APIResponse) -> Unit
    ) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.updateMobileDevice(authHeader, deviceId, data).enqueue(
            UpdateMobileDeviceCallback(onResult, this)
        )
    }

    /**
     * Sends only the header and deviceId; with no stored credentials it fails locally with the
     * session-expired response, like every other authenticated call.
     */
    fun unregisterMobileDevice(deviceId: Int, onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.unregisterMobileDevice(authHeader, deviceId).enqueue(
            UnregisterMobileDeviceCallback(onResult, this)
        )
    }

    /**
     * Same guard and header pattern; each call sends one heartbeat for deviceId, and any repeating
     * is up to the caller.
     */
    fun sendHeartbeat(
        deviceId: Int,
        data: UpdateHeartbeatRequest,
        onResult: (APIResponse) -> Unit
    ) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.sendHeartbeat(authHeader, deviceId, data).enqueue(
            SendHeartbeatCallback(onResult, this)
        )
    }

    /**
     * Acknowledges a push notification by notificationId with a ConfirmPNReceived body; it also
     * requires stored credentials, so a push handled after logout gets the session-expired
     * response.
     */
    fun confirmPushNotificationReceived(
        notificationId: Int,
        data: ConfirmPNReceived,
        onResult: (APIResponse) -> Unit
    ) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.confirmPushNotificationReceived(authHeader, notificationId, data).enqueue(
            ConfirmPushNotificationReceivedCallback(onResult, this)
        )
    }

    /**
     * Takes two identifiers plus a RespondIncidentStatus body; all three pass straight through to
     * the request.
     */
    fun confirmIncidentRespondStatus(
        incidentId: Int,
        incidentResponseId: Int,
        data: RespondIncidentStatus,
        onResult: (APIResponse) -> Unit
    ) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        // Argument order is header, incidentId, incidentResponseId, data.
        service.confirmIncidentRespondStatus(
            authHeader,
            incidentId,
            incidentResponseId,
            data
        ).enqueue(
            ConfirmIncidentRespondStatusCallback(onResult, this)
        )
    }

    /**
     * Same guard and header pattern; the group list reaches the caller through GetGroupsCallback.
     */
    fun getGroups(onResult: (APIResponse) -> Unit) {
        if (SharedPreferencesManager.getUserCredentials(
                _ctx
            ) == null
        ) {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    _ctx.resources.getString(R.string.error_session_expired),
                    null
                )
            )
            return
        }

        val service = ServiceBuilder(
            _ctx
        ).buildService(
            RestApi::class.java
        )

        val userCredentials =
            SharedPreferencesManager.getUserCredentials(_ctx)
        val authHeader = String.format(
            "Bearer %s",
            userCredentials!!.accessToken
        )
        service.getGroups(authHeader).enqueue(
            GetGroupsCallback(
                onResult,
                this
            )
        )
    }

    /**
     * Turns a failure into an APIResponse whose message comes from string resources, so the caller
     * never sees the raw exception text.
     */
    fun validateErrorsOnFailure(t: Throwable, tag: String): APIResponse {
        // The tag is joined to the message with no separator, so callers that want one must
        // include it in the tag.
        Log.d("PA_FSR", tag + t.message)
        // Only APIException keeps a status code; any other Throwable yields a null code.
        return when (t) {
            is APIException -> {
                // Example: code 401 gives error_wrong_credentials, 503 gives error_server, and 404
                // gives error_generic, each keeping its original code.
                when (t.code) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        Log.d("PA_FSR", tag + _ctx.resources.getString(R.string.error_wrong_credentials))
                        APIResponse(
                            t.code,
                            _ctx.resources.getString(R.string.error_wrong_credentials),
                            null
                        )
                    }
                    in 500..599 -> {
                        // Covers the whole 5xx range, from 500 to 599.
                        Log.d("PA_FSR", tag + _ctx.resources.getString(R.string.error_server))
                        APIResponse(
                            t.code,
                            _ctx.resources.getString(R.string.error_server),
                            null
                        )
                    }
                    else -> {
                        // Reached for any APIException code that is neither 401 nor 5xx, including
                        // 2xx, 3xx and other 4xx codes.
                        Log.d("PA_FSR", tag + _ctx.resources.getString(R.string.error_generic))
                        APIResponse(
                            t.code,
                            _ctx.resources.getString(R.string.error_generic),
                            null
                        )
                    }
                }
            }
            is FailureException -> {
                // Gives the same generic message as the final branch, with a null code because no
                // status code is read from it.
                Log.d("PA_FSR", tag + _ctx.resources.getString(R.string.error_generic))
                APIResponse(null, _ctx.resources.getString(R.string.error_generic), null)
            }
            else -> {
                // Catches everything else, such as network or parsing errors, with the same null
                // code and generic message.
                Log.d("PA_FSR", tag + _ctx.resources.getString(R.string.error_generic))
                APIResponse(null, _ctx.resources.getString(R.string.error_generic), null)
            }
        }
    }


}
