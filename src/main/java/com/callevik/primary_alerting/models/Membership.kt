/*
 * Gson maps the JSON keys id and group_id onto these capitalised properties.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class Membership(
    @SerializedName("id") val Id: Int,
    @SerializedName("group_id") val GroupId: Int
)
