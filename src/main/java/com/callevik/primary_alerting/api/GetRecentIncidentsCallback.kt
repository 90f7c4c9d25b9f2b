/*
 * Converts a call that returns a list of Incident into one APIResponse for onResult. A 2xx reply
 * passes the list with status 200. Transport failures are mapped by validateErrorsOnFailure under
 * the IncidentsError label, and any other HTTP reply is logged with its error text and reported as
 * 500.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.Incident
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GetRecentIncidentsCallback(

        private val onResult: (APIResponse) -> Unit,

        private val service: RestApiService
) : Callback<List<Incident>> {

    override fun onFailure(call: Call<List<Incident>>, t: Throwable) {

        onResult(service.validateErrorsOnFailure(t, "IncidentsError "))
    }

    override fun onResponse(call: Call<List<Incident>>, response: Response<List<Incident>>) {

        if (response.isSuccessful) {
            // Gson has already read the body as a list of Incident; a successful reply without
            // a body gives null.
            val body = response.body()
            // Status 200 is reported for every 2xx code, so callers must still check the data for
            // null before using it.
            onResult(APIResponse(HttpURLConnection.HTTP_OK, service._ctx.resources.getString(R.string.ok_label), body))
        } else {

            try {
                // string() reads and closes the error body; a missing body makes the !! throw, and
                // the catch then logs that exception.
                val msg = response.errorBody()!!

                Log.d("PA_FSR", "IncidentsError ${msg.string()}")

            } catch (e : Exception) {

                Log.d("PA_FSR", "IncidentsError $e")

            } finally {
                // Always reached on an error reply, so, for example, a 401 or 503 from the server
                // both reach the caller as 500.
                onResult(
                        APIResponse(
                                HttpURLConnection.HTTP_INTERNAL_ERROR,
                                service._ctx.resources.getString(R.string.error_server),
                                null))
            }
        }
    }

}
