/*
 * Pairs a status string with a channel string, each under its lowercase JSON key.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class RespondIncidentStatus (
    @SerializedName("status") val Status: String,
    @SerializedName("channel") val Channel: String
)
