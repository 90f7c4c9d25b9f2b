/*
 * User record that Gson fills from snake_case JSON keys, including memberships and notification
 * settings. Gson skips the constructor, so a missing key can leave a non-null field null.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("id") val id: Int,
    @SerializedName("memberships") val Memberships: List<Membership>,
    @SerializedName("first_name") val FirstName: String,
    @SerializedName("last_name") val LastName: String,
    @SerializedName("email") val Email: String,
    @SerializedName("do_not_disturb") val doNotDisturb: Boolean,
    @SerializedName("sound_for_push_notification") val soundNotification: String,
    @SerializedName("critical_push_notification_volume") val volumeNotification: Float,
)
