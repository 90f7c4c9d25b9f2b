/*
 * Holds the error fields Gson reads from a failed server response, and any of them may be absent.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class ApiError(
    @SerializedName("error")
    val error: String?,
    @SerializedName("error_description")
    val errorDescription: String?,
    @SerializedName("Message")
    val errorMessage: String?
)
