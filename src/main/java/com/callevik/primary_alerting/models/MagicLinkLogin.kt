/*
 * Pairs an email with an app_id, each mapped to its JSON key by Gson.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class MagicLinkLogin (
    @SerializedName("email") val email: String,
    @SerializedName("app_id") val appId: String
)
