/*
 * Passes the outcome of a call returning a User to onResult: transport failures go through
 * validateErrorsOnFailure, and a 2xx reply carries the User with status 200.
 */
package com.callevik.primary_alerting.api

import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.User
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GetCurrentUserCallback(

    private val onResult: (APIResponse) -> Unit,

    private val service: RestApiService
) : Callback<User> {

    override fun onFailure(call: Call<User>, t: Throwable) {

        onResult(service.validateErrorsOnFailure(t, "GetCurrentUser "))
    }

    override fun onResponse(call: Call<User>, response: Response<User>) {

        if (!response.isSuccessful) {
            // The server's own status and raw error text are passed on, so a 401 reply reaches the
            // caller as 401 with the error body's text and no data.
            onResult(APIResponse(response.code(), response.errorBody()!!.string(), null))
            return
        }

        val body = response.body()
        onResult(APIResponse(HttpURLConnection.HTTP_OK, service._ctx.resources.getString(R.string.ok_label), body))
    }

}
