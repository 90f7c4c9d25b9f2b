/*
 * Reports the result of a User update call to onResult as one APIResponse: 200, the ok label and
 * the User for a 2xx reply; 500 and the server-error text otherwise. Exceptions thrown before a
 * reply arrives are mapped by the service's validateErrorsOnFailure. Its failure label and log
 * lines use the UpdateCurrentUser prefix.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.User
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateCurrentUserSoundCallback(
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
            // The User is logged via toString before delivery. A missing body appears as null.
            Log.d("Response", data.toString())
            return onResult(
                APIResponse(
                    HttpURLConnection.HTTP_OK,
                    service._ctx.resources.getString(R.string.ok_label),
                    data
                )
            )
        }
        // Reading the error body consumes it. If the body is absent, !! throws and the catch logs
        // the exception instead.
        try {
            Log.d("PA_FSR", "UpdateCurrentUser ${response.errorBody()!!.string()}")
        } catch (ex: Exception) {
            Log.d("PA_FSR", "UpdateCurrentUser $ex")
        } finally {
            // Runs after the log attempt on every non-2xx reply, for example 422, and reports 500
            // instead of the server's code.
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
