/*
 * Wraps one token string that Gson writes under the JSON key token.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class RevokeAccessToken (
    @SerializedName("token") val AccessToken: String
)
