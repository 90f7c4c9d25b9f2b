/*
 * Gson request body carrying the battery level under the key battery_level.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class UpdateHeartbeatRequest(
    @SerializedName("battery_level") var batteryLevel: Int,
)
