/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, which a Retrofit instance turns
 * into a working client. The login, magic-link and refresh calls are suspend functions returning
 * Response, so coroutine callers read the status code and body themselves. Every other call
 * returns a Call that must be executed or enqueued before any request is sent. Apart from the four
 * authentication calls at the top, each method takes the full Authorization header value as an
 * argument, so the caller must obtain and format the token for every request.
 */
package com.callevik.primary_alerting.api

import com.callevik.primary_alerting.models.ApiError
import com.callevik.primary_alerting.models.ConfirmPNReceived
import com.callevik.primary_alerting.models.Groups
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.models.LoginResponse
import com.callevik.primary_alerting.models.MagicLinkLogin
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
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface RestApi {

    // ------------- OAuth 2 Authorization --------------

    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun doLogin(
            @Field("username") username: String,
            @Field("password") password: String,
            @Field("grant_type") grantType: String
    ): Response<LoginResponse>

    /**
     * The leading slash makes Retrofit resolve this path from the host root and drop any path in
     * the base URL, unlike the other endpoints. The Void body means success is judged only from
     * the response status.
     */
    @POST("/api/v2/auth/magic_sign_in")
    suspend fun doMagicLinkLogin(
            @Body body: MagicLinkLogin
    ): Response<Void>

    /**
     * Uses the same form-encoded token endpoint as doLogin and differs only in its fields. The
     * grant type is passed in by the caller, not fixed here.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun doRefreshToken(
            @Field("refresh_token") refreshToken: String,
            @Field("grant_type") grantType: String
    ): Response<LoginResponse>

    /**
     * Sends no Authorization header, so the token to revoke travels only in the JSON body.
     */
    @POST("oauth/revoke")
    fun revokeAccessToken(
            @Body data: RevokeAccessToken
    ): Call<Void>

    // ------------- User Resource --------------

    @GET("api/v2/users/current")
    fun getCurrentUser(
            @Header("Authorization") token: String
    ): Call<User>

    /**
     * This method and the next three all PUT to the same user resource. They differ only in the
     * request body type that is serialized, and each returns the updated User.
     */
    @PUT("api/v2/users/current")
    fun updateCurrentUser(
            @Header("Authorization") token: String,
            @Body user: UpdateUser
    ): Call<User>

    @PUT("api/v2/users/current")
    fun updateCurrentUserDnD(
            @Header("Authorization") token: String,
            @Body user: UpdateUserDnD
    ): Call<User>

    @PUT("api/v2/users/current")
    fun updateCurrentUserSound(
            @Header("Authorization") token: String,
            @Body user: UpdateUserSound
    ): Call<User>

    @PUT("api/v2/users/current")
    fun updateCurrentUserVolume(
            @Header("Authorization") token: String,
            @Body user: UpdateUserVolume
    ): Call<User>

    // ------------- Groups Resource ----------

    @GET("api/v2/groups")
    fun getGroups(
            @Header("Authorization") token: String
    ): Call<List<Groups>>

    // ------------- Incidents -----------

    @GET("api/v2/incidents?page=1&per_page=20")
    fun getRecentIncidents(
            @Header("Authorization") token: String
    ): Call<List<Incident>>

    /**
     * Both ids fill the path in order: incidentId, then incidentResponseId. The reply is parsed as
     * ApiError, not as an incident.
     */
    @PUT("api/v2/incidents/{incidentId}/incident_responses/{incidentResponseId}")
    fun confirmIncidentRespondStatus(
            @Header("Authorization") token: String,
            @Path("incidentId") incidentId: Int,
            @Path("incidentResponseId") incidentResponseId: Int,
            @Body data: RespondIncidentStatus
    ): Call<ApiError>

    /**
     * Closes the whole incident, while incidentResponseClose closes one response within it.
     */
    @PUT("api/v2/incidents/{id}/close")
    fun closeIncident(
            @Header("Authorization") token: String,
            @Path("id") incidentId: Int
    ): Call<Incident>

    /**
     * The path names id and response_id must match the template braces exactly, or Retrofit
     * rejects the method when the service is created.
     */
    @PUT("api/v2/incidents/{id}/incident_responses/{response_id}/close")
    fun incidentResponseClose(
            @Header("Authorization") token: String,
            @Path("id") incidentId: Int,
            @Path("response_id") responseId: Int
    ): Call<User>

    /**
     * Fetches one incident by id, whereas getRecentIncidents always requests the first page of 20.
     */
    @GET("api/v2/incidents/{id}")
    fun getIncidentById(
            @Header("Authorization") token: String,
            @Path("id") incidentId: Int
    ): Call<Incident>

    // ------------- Push Notifications -----------

    @PUT("api/v2/push_notifications/{id}")
    fun confirmPushNotificationReceived(
            @Header("Authorization") token: String,
            @Path("id") notificationId: Int,
            @Body data: ConfirmPNReceived
    ): Call<ApiError>

    // ------------- Mobile Devices -------------------

    @POST("api/v2/mobile_devices")
    fun registerMobileDevice(
            @Header("Authorization") token: String,
            @Body data: RegisterMobileDevice
    ): Call<RegisterMobileDeviceResponse>


    /**
     * Shares its PUT endpoint with updateMobileDevice. Only the body type, UpdateHeartbeatRequest
     * here, sets what is sent.
     */
    @PUT("api/v2/mobile_devices/{id}")
    fun sendHeartbeat(
            @Header("Authorization") token: String,
            @Path("id") deviceId: Int,
            @Body data: UpdateHeartbeatRequest
    ): Call<RegisterMobileDeviceResponse>

    /**
     * Sends a full RegisterMobileDevice to an existing device id and parses the reply as that same
     * type.
     */
    @PUT("api/v2/mobile_devices/{id}")
    fun updateMobileDevice(
            @Header("Authorization") token: String,
            @Path("id") deviceId: Int,
            @Body data: RegisterMobileDevice
    ): Call<RegisterMobileDevice>

    /**
     * The deviceId is the id used by sendHeartbeat and updateMobileDevice for the same device.
     */
    @DELETE("api/v2/mobile_devices/{id}")
    fun unregisterMobileDevice(
            @Header("Authorization") token: String,
            @Path("id") deviceId: Int
    ): Call<RegisterMobileDeviceResponse>

}
