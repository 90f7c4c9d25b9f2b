/*
 * Turns the outcome of a Retrofit call for device registration into one APIResponse handed to
 * onResult. A failure before any HTTP reply is converted by the service's validateErrorsOnFailure.
 * A 2xx reply becomes status 200 with the localized ok label and the parsed body. Any other reply
 * is logged and keeps the server's own status code, paired with the localized server-error text
 * and no data.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.RegisterMobileDeviceResponse
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterMobileDeviceCallback(
    private val onResult: (APIResponse) -> Unit,
    private val service: RestApiService
) : Callback<RegisterMobileDeviceResponse> {

    override fun onFailure(call: Call<RegisterMobileDeviceResponse>, t: Throwable) {
        onResult(
            service.validateErrorsOnFailure(t, "RegisterMobileDeviceError ")
        )
    }

    override fun onResponse(
        call: Call<RegisterMobileDeviceResponse>,
        response: Response<RegisterMobileDeviceResponse>
    ) {
        // isSuccessful is true for codes 200 to 299, but the result always says 200. A 204 reply,
        // for example, is reported as 200 with null data.
        if (response.isSuccessful) {
            val data = response.body()
            Log.d("Response", data.toString())
            return onResult(
                APIResponse(
                    HttpURLConnection.HTTP_OK,
                    service._ctx.resources.getString(R.string.ok_label),
                    data
                )
            )
        }
        try {
            // string() reads and consumes the error body. A missing body fails the !! check, and
            // the catch logs that exception instead.
            Log.d("PA_FSR", "registerMobileDevice ${response.errorBody()!!.string()}")
        } catch (ex: Exception) {
            Log.d("PA_FSR", "registerMobileDevice $ex")
        } finally {
            // Runs even when errorBody() is null or reading it throws, so any non-2xx status, e.g.
            // 401, still yields one result with that status.
            onResult(
                APIResponse(
                    response.code(),
                    service._ctx.resources.getString(R.string.error_server),
                    null
                )
            )
        }
    }

}
