/*
 * Converts the reply to a device-unregistration request into one APIResponse for onResult, parsing
 * it with the same model as registration. Failures that occur before any HTTP reply are converted
 * by the service's validateErrorsOnFailure.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.RegisterMobileDeviceResponse
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UnregisterMobileDeviceCallback(
    private val onResult: (APIResponse) -> Unit,
    private val service: RestApiService
) : Callback<RegisterMobileDeviceResponse> {

    override fun onFailure(call: Call<RegisterMobileDeviceResponse>, t: Throwable) {
        onResult(
            service.validateErrorsOnFailure(t, "unregisterMobileDevice ")
        )
    }

    override fun onResponse(
        call: Call<RegisterMobileDeviceResponse>,
        response: Response<RegisterMobileDeviceResponse>
    ) {
        // Any code from 200 to 299 is reported as 200 with the ok label and the parsed body. That
        // body is null when the reply carried none.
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
        try {
            // A null error body fails the !! check and is logged through the catch instead. The
            // finally block then reports 500 in either case.
            Log.d("PA_FSR", "unregisterMobileDevice ${response.errorBody()!!.string()}")
        } catch (ex: Exception) {
            Log.d("PA_FSR", "unregisterMobileDevice $ex")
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
