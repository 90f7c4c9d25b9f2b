/*
 * Reports whether a call whose reply type is ApiError succeeded, as one APIResponse through
 * onResult. On success the parsed ApiError body is discarded and null is passed as data, so only
 * the status matters. Transport failures go through validateErrorsOnFailure, and non-2xx replies
 * are logged under the PA_FSR tag and reported as 500.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.ApiError
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ConfirmIncidentRespondStatusCallback(

    private val onResult: (APIResponse) -> Unit,

    private val service: RestApiService
) : Callback<ApiError> {

    override fun onFailure(call: Call<ApiError>, t: Throwable) {

        onResult(service.validateErrorsOnFailure(t, "IncidentResponse "))
    }

    override fun onResponse(call: Call<ApiError>, response: Response<ApiError>) {

        if (response.isSuccessful) {

            onResult(APIResponse(HttpURLConnection.HTTP_OK, service._ctx.resources.getString(R.string.ok_label), null))
        } else {

            try {
                // string() reads and closes the error body, so it can be read once only; if there
                // is no error body, the !! throws and the catch logs that exception instead.
                val msg = response.errorBody()!!

                Log.d("PA_FSR", "IncidentResponse ${msg.string()}")

            } catch (e : Exception) {

                Log.d("PA_FSR", "IncidentResponse $e")

            } finally {
                // Every non-2xx code, for example 400 or 403, is collapsed to 500 here.
                onResult(
                    APIResponse(
                        HttpURLConnection.HTTP_INTERNAL_ERROR,
                        service._ctx.resources.getString(R.string.error_server),
                        null))
            }
        }
    }

}
