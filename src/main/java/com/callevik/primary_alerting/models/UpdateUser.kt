/*
 * Gson request body that sends do-not-disturb, push sound and critical push volume together. By
 * default Gson omits a null DoNotDisturb from the output.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class UpdateUser(
    @SerializedName("do_not_disturb") val DoNotDisturb: Boolean?,
    @SerializedName("sound_for_push_notification") val SoundNotification: String,
    @SerializedName("critical_push_notification_volume") val VolumeNotification: Float,
)
