/*
 * Turns the reply to a Call<User> into one APIResponse for onResult, following the same mapping as
 * the other user update. Its failure label and log lines use the UpdateCurrentUser prefix, so that
 * prefix alone does not set these entries apart from the general update. A 2xx reply gives 200
 * with the User, and anything else gives 500 with no data.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.User
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateCurrentUserDnDCallback(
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
            Log.d("Response", data.toString())
            return onResult(
                APIResponse(
                    HttpURLConnection.HTTP_OK,
                    service._ctx.resources.getString(R.string.ok_label),
                    data
                )
            )
        }
        // The error body is consumed here only for logging. A null body throws at the !! check,
        // and the catch records that exception.
        try {
            Log.d("PA_FSR", "UpdateCurrentUser ${response.errorBody()!!.string()}")
        } catch (ex: Exception) {
            Log.d("PA_FSR", "UpdateCurrentUser $ex")
        } finally {
            // Any non-2xx code, for example 409, is reported as 500 with the server-error text.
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
