/*
 * Reports whether a call whose reply type is ApiError succeeded, as one APIResponse through
 * onResult, with null data in every case. The numbered log labels show in logcat which path ran: 1
 * is a transport failure passed to validateErrorsOnFailure, 2 is a readable error body, and 3 is
 * an exception while reading it.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.ApiError
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ConfirmPushNotificationReceivedCallback(

    private val onResult: (APIResponse) -> Unit,

    private val service: RestApiService
) : Callback<ApiError> {

    override fun onFailure(call: Call<ApiError>, t: Throwable) {

        onResult(service.validateErrorsOnFailure(t, "NotiDeliveryError1 "))
    }

    override fun onResponse(call: Call<ApiError>, response: Response<ApiError>) {

        if (response.isSuccessful) {

            // The parsed ApiError body is ignored; a 2xx reply is reported only as status 200 with
            // the OK label.
            onResult(APIResponse(HttpURLConnection.HTTP_OK, service._ctx.resources.getString(R.string.ok_label), null))
        } else {

            try {
                val msg = response.errorBody()!!

                Log.d("PA_FSR", "NotiDeliveryError2 ${msg.string()}")

            } catch (e : Exception) {

                Log.d("PA_FSR", "NotiDeliveryError3 $e")

            } finally {
                // Reached after either log line, so the caller gets 500 and the generic server
                // error text, whatever code the server sent.
                onResult(
                    APIResponse(
                        HttpURLConnection.HTTP_INTERNAL_ERROR,
                        service._ctx.resources.getString(R.string.error_server),
                        null))
            }
        }
    }

}
