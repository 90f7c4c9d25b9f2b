/*
 * Holds a token response that Gson fills from snake_case JSON keys, such as access_token and
 * refresh_token, through SerializedName.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class LoginResponse (
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("expires_in") val expiresIn: Int,
    @SerializedName("created_at") val createdAt: Int,
    @SerializedName("refresh_token") val refreshToken: String
)
