/*
 * Converts a call that fetches one Incident into one APIResponse for onResult. A 2xx reply passes
 * the parsed Incident, possibly null, with status 200. Transport failures are mapped by
 * validateErrorsOnFailure. Other HTTP replies are logged as IncidentByIdError and always reported
 * as 500, so callers cannot tell a missing incident from a server fault.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.Incident
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GetIncidentByIdCallback(

        private val onResult: (APIResponse) -> Unit,

        private val service: RestApiService
) : Callback<Incident> {

    override fun onFailure(call: Call<Incident>, t: Throwable) {

        onResult(service.validateErrorsOnFailure(t, "IncidentByIdError "))
    }

    override fun onResponse(call: Call<Incident>, response: Response<Incident>) {

        if (response.isSuccessful) {

            val incident = response.body()
            onResult(APIResponse(HttpURLConnection.HTTP_OK, service._ctx.resources.getString(R.string.ok_label), incident))
        } else {

            try {
                // If the reply has no error body, the !! throws and the catch logs that exception;
                // string() reads and closes the body.
                val msg = response.errorBody()!!

                Log.d("PA_FSR", "IncidentByIdError ${msg.string()}")

            } catch (e : Exception) {

                Log.d("PA_FSR", "IncidentByIdError $e")

            } finally {
                // The finally ensures the caller is answered even when logging fails; a 404
                // becomes 500 with the generic server error text.
                onResult(
                        APIResponse(
                                HttpURLConnection.HTTP_INTERNAL_ERROR,
                                service._ctx.resources.getString(R.string.error_server),
                                null))
            }
        }
    }

}
