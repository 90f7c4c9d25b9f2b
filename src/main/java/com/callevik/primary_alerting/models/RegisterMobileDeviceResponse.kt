/*
 * Carries only the integer id that Gson reads from the JSON key id.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class RegisterMobileDeviceResponse (
    @SerializedName("id") val id: Int
)
