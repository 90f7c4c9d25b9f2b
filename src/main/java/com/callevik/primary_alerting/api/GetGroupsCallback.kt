/*
 * Converts a call that returns a list of Groups into one APIResponse for onResult. A 2xx reply
 * passes the list with status 200. Transport failures are tagged LoginError for
 * validateErrorsOnFailure, while HTTP error replies are logged as GroupsError and reported as 500
 * with the generic server error text.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.Groups
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GetGroupsCallback(

    private val onResult: (APIResponse) -> Unit,

    private val service: RestApiService
) : Callback<List<Groups>> {

    override fun onFailure(call: Call<List<Groups>>, t: Throwable) {

        onResult(service.validateErrorsOnFailure(t, "LoginError "))
    }

    override fun onResponse(call: Call<List<Groups>>, response: Response<List<Groups>>) {

        if (response.isSuccessful) {
            // Gson has already read the body as a list of Groups; a successful reply without a
            // body gives null.
            val body = response.body()
            // Logs the whole list through its toString, or the text null when the reply had no
            // body.
            Log.d("Response", body.toString())
            onResult(APIResponse(HttpURLConnection.HTTP_OK, service._ctx.resources.getString(R.string.ok_label), body))
        } else {
            try {
                // string() consumes the error body; if there is none, the !! throws and the catch
                // logs the exception instead.
                val msg = response.errorBody()!!

                Log.d("PA_FSR", "GroupsError ${msg.string()}")

            } catch (e : Exception) {

                Log.d("PA_FSR", "GroupsError $e")

            } finally {
                // Runs after either log line, so any non-2xx code, such as 404, reaches the caller
                // as 500.
                onResult(
                    APIResponse(
                        HttpURLConnection.HTTP_INTERNAL_ERROR,
                        service._ctx.resources.getString(R.string.error_server),
                        null))
            }
        }
    }

}
