/*
 * Maps the result of a heartbeat request onto one APIResponse passed to onResult, using the
 * registration response model as its body type. Transport errors are handed to the service's
 * validateErrorsOnFailure with a heartbeat label. A 2xx reply is reported as 200 with the ok label
 * and the parsed body.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.RegisterMobileDeviceResponse
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendHeartbeatCallback(
    private val onResult: (APIResponse) -> Unit,
    private val service: RestApiService
) : Callback<RegisterMobileDeviceResponse> {

    override fun onFailure(call: Call<RegisterMobileDeviceResponse>, t: Throwable) {
        onResult(
            service.validateErrorsOnFailure(t, "HeartbeatError ")
        )
    }

    override fun onResponse(
        call: Call<RegisterMobileDeviceResponse>,
        response: Response<RegisterMobileDeviceResponse>
    ) {
        if (response.isSuccessful) {
            val data = response.body()
            return onResult(
                APIResponse(
                    HttpURLConnection.HTTP_OK,
                    service._ctx.resources.getString(R.string.ok_label),
                    data
                )
            )
        }
        // Every non-2xx status, such as 404 or 503, reaches the caller as 500 with the
        // server-error text. The body text, or the exception from a null or unreadable body, is
        // only logged.
        try {
            Log.d("PA_FSR", "HeartbeatError ${response.errorBody()!!.string()}")
        } catch (ex: Exception) {
            Log.d("PA_FSR", "HeartbeatError $ex")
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
