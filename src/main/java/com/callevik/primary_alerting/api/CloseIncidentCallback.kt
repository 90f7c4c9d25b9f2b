/*
 * Converts the outcome of an asynchronous Retrofit call that returns an Incident into one
 * APIResponse, which is handed to the caller's onResult lambda. Transport failures are mapped by
 * the service's validateErrorsOnFailure. A 2xx reply carries the parsed Incident with status 200,
 * and any other HTTP reply is logged and reported as 500.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.Incident
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CloseIncidentCallback(

    private val onResult: (APIResponse) -> Unit,

    private val service: RestApiService
) : Callback<Incident> {

    override fun onFailure(call: Call<Incident>, t: Throwable) {

        onResult(service.validateErrorsOnFailure(t, "CloseIncidentError "))
    }

    override fun onResponse(call: Call<Incident>, response: Response<Incident>) {

        // isSuccessful covers codes 200 to 299, so a 201 reply is also reported as 200; a 204
        // passes a null incident.
        if (response.isSuccessful) {

            val incident = response.body()
            onResult(APIResponse(HttpURLConnection.HTTP_OK, service._ctx.resources.getString(R.string.ok_label), incident))
        } else {

            try {
                val msg = response.errorBody()!!

                Log.d("PA_FSR", "CloseIncidentError ${msg.string()}")

            } catch (e : Exception) {

                Log.d("PA_FSR", "CloseIncidentError $e")

            } finally {
                // Runs whether or not reading the error body threw, so each error reply yields one
                // onResult call; a 404 from the server reaches the caller as 500 with the generic
                // error text.
                onResult(
                    APIResponse(
                        HttpURLConnection.HTTP_INTERNAL_ERROR,
                        service._ctx.resources.getString(R.string.error_server),
                        null))
            }
        }
    }

}
