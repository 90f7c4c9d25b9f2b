/*
 * Turns the result of a token-revocation call, which declares no response body, into one
 * APIResponse for onResult. A transport failure goes through the service's
 * validateErrorsOnFailure. A 2xx reply becomes 200 with the ok label. Every other reply is
 * reported as 500 with the server-error text.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RevokeAccessTokenCallback(
    private val onResult: (APIResponse) -> Unit,
    private val service: RestApiService
) : Callback<Void> {

    override fun onFailure(call: Call<Void>, t: Throwable) {
        onResult(
            service.validateErrorsOnFailure(t, "RevokeResp ")
        )
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (response.isSuccessful) {
            // With Void as the response type, Retrofit creates no body object, so data is null
            // even on success.
            val data = response.body()
            return onResult(
                APIResponse(
                    HttpURLConnection.HTTP_OK,
                    service._ctx.resources.getString(R.string.ok_label),
                    data
                )
            )
        }
        // Whether the server answered 401 or 503, the caller sees 500. The real error body, or the
        // exception from reading it, only reaches the log.
        try {
            Log.d("PA_FSR", "RevokeResp ${response.errorBody()!!.string()}")
        } catch (ex: Exception) {
            Log.d("PA_FSR", "RevokeResp $ex")
        } finally {
            onResult(
                APIResponse(
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    service._ctx.resources.getString(R.string.error_server),
                    null
                )
            )
        }
    }

}
