/*
 * Turns the result of a Retrofit call that returns a User into a single APIResponse passed to
 * onResult. Transport failures are mapped by the service's validateErrorsOnFailure. A successful
 * response yields 200 with the localized OK label and the body, which may be null. Any other
 * status yields 500 with the server error text, after the error body is logged.
 */
package com.callevik.primary_alerting.api

import android.util.Log
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.models.User
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UpdateCurrentUserVolumeCallback(
        private val onResult: (APIResponse) -> Unit,
        private val service: RestApiService
) : Callback<User> {

    override fun onFailure(
        call: Call<User>,
        t: Throwable
    ) {
        onResult.invoke(service.validateErrorsOnFailure(t, "UpdateCurrentUser "))
    }

    override fun onResponse(
        call: Call<User>,
        response: Response<User>
    ) {
        if (response.isSuccessful) {
            val result = response.body()

            Log.d("Response", result.toString())

            // The code is 200 for every successful status, even 201 or 204.
            onResult.invoke(
                    APIResponse(
                            HttpURLConnection.HTTP_OK,
                            service._ctx.resources.getString(R.string.ok_label),
                            result
                    )
            )
        } else {
            try {
                // string() reads the whole error body. If errorBody() is null, the !! throws and
                // the catch logs that exception instead.
                Log.d("PA_FSR", "UpdateCurrentUser " + response.errorBody()!!.string())
            } catch (e: Exception) {
                Log.d("PA_FSR", "UpdateCurrentUser $e")
            } finally {
                // A server error is reported whether or not the error body could be read
                onResult.invoke(
                        APIResponse(
                                HttpURLConnection.HTTP_INTERNAL_ERROR,
                                service._ctx.resources.getString(R.string.error_server),
                                null
                        )
                )
            }
        }
    }
}
