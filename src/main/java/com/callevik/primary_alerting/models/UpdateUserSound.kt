/*
 * Gson request body carrying only the push notification sound string.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class UpdateUserSound(
    @SerializedName("sound_for_push_notification") val SoundNotification: String,
)
