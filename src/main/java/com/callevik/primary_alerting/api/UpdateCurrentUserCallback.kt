/*
 * Delivers the outcome of a request that returns a User as one APIResponse to onResult. An
 * exception raised before an HTTP reply goes to the service's validateErrorsOnFailure. A 2xx reply
 * yields 200, the ok label and the User. Every other reply yields 500 and the server-error text
 * with no data.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.User
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateCurrentUserCallback(
    private val onResult: (APIResponse) -> Unit,
    private val service: RestApiService
) : Callback<User> {

    override fun onFailure(call: Call<User>, t: Throwable) {
        onResult(
            service.validateErrorsOnFailure(t, "UpdateCurrentUser ")
        )
    }

    override fun onResponse(call: Call<User>, response: Response<User>) {
        if (response.isSuccessful) {
            val data = response.body()
            // Logs the parsed User through its toString before handing it on. A missing body logs
            // as null.
            Log.d("Response", data.toString())
            return onResult(
                APIResponse(
                    HttpURLConnection.HTTP_OK,
                    service._ctx.resources.getString(R.string.ok_label),
                    data
                )
            )
        }
        // The status passed on is always 500, so callers cannot tell a 400 from a 404. Only this
        // log line shows the server's error text.
        try {
            Log.d("PA_FSR", "UpdateCurrentUser ${response.errorBody()!!.string()}")
        } catch (ex: Exception) {
            Log.d("PA_FSR", "UpdateCurrentUser $ex")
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
