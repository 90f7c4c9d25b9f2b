/*
 * Converts a call whose reply is parsed as a User into one APIResponse for onResult. A 2xx reply
 * passes that object, possibly null, with status 200. Transport failures go through
 * validateErrorsOnFailure. Error replies are logged and reported as 500. It uses the
 * CloseIncidentError label, the same one CloseIncidentCallback uses, so log lines from the two
 * cannot be told apart.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.User
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class IncidentResponseCloseCallback(

        private val onResult: (APIResponse) -> Unit,

        private val service: RestApiService
) : Callback<User> {

    override fun onFailure(call: Call<User>, t: Throwable) {

        onResult(service.validateErrorsOnFailure(t, "CloseIncidentError "))
    }

    override fun onResponse(call: Call<User>, response: Response<User>) {

        if (response.isSuccessful) {

            // Gson has already parsed the body as a User; an empty 2xx reply leaves this null.
            val close_incident_response = response.body()
            onResult(APIResponse(HttpURLConnection.HTTP_OK, service._ctx.resources.getString(R.string.ok_label), close_incident_response))
        } else {

            try {
                // string() reads and closes the error body; if it is absent, the !! throws and the
                // catch logs that exception.
                val msg = response.errorBody()!!

                Log.d("PA_FSR", "CloseIncidentError ${msg.string()}")

            } catch (e : Exception) {

                Log.d("PA_FSR", "CloseIncidentError $e")

            } finally {
                // Runs after either log line, so the caller is answered once with 500 and the
                // generic server error text.
                onResult(
                        APIResponse(
                                HttpURLConnection.HTTP_INTERNAL_ERROR,
                                service._ctx.resources.getString(R.string.error_server),
                                null))
            }
        }
    }

}
