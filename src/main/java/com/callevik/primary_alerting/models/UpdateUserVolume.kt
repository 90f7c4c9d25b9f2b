/*
 * Gson request body carrying only the critical push notification volume, as a Float.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class UpdateUserVolume(
    @SerializedName("critical_push_notification_volume") val VolumeNotification: Float,
)
