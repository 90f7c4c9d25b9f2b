package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.RegisterMobileDevice
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Turns a Retrofit callback for the device update into exactly one onResult call per request.
 */
internal class UpdateMobileDeviceCallback(
        private val onResult: (APIResponse) -> Unit,
        private val service: RestApiService
) : Callback<RegisterMobileDevice> {

    /**
     * Invoked when a network exception occurred talking to the server or when an unexpected
     * exception occurred creating the request or processing the response.
     */
    override fun onFailure(
        call: Call<RegisterMobileDevice>,
        t: Throwable
    ) {
        onResult.invoke(service.validateErrorsOnFailure(t, "UpdateCurrentUser "))
    }

    /**
     * Invoked for a received HTTP response.
     * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
     * Call [Response.isSuccessful] to determine if the response indicates success.
     */
    override fun onResponse(
        call: Call<RegisterMobileDevice>,
        response: Response<RegisterMobileDevice>
    ) {
        // Any 2xx status counts as success and is reported as HTTP_OK, not the actual status code.
        if (response.isSuccessful) {
            // May be null when the server sends no body; the caller receives it as is.
            val result = response.body()

            Log.d("Response", result.toString())

            onResult.invoke(
                    APIResponse(
                            HttpURLConnection.HTTP_OK,
                            service._ctx.resources.getString(R.string.ok_label),
                            result
                    )
            )
        } else {
            try {
                // Reading the error body consumes it, and a missing body throws into the catch
                // below. Either way the finally block still reports a server error.
                Log.d("PA_FSR", "UpdateCurrentUser " + response.errorBody()!!.string())
            } catch (e: Exception) {
                Log.d("PA_FSR", "UpdateCurrentUser $e")
            } finally {
                // A server error is reported whether or not the error body could be read
                onResult.invoke(
                        APIResponse(
                                HttpURLConnection.HTTP_INTERNAL_ERROR,
                                service._ctx.resources.getString(R.string.error_server),
                                null
                        )
                )
            }
        }
    }
}
