/*
 * Maps a group record from JSON, including its parent group ID and its list of enabled feature
 * names.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class Groups(@SerializedName("id") val Id: Int,
                  @SerializedName("parent_group_id") val ParentId: Int,
                  @SerializedName("name") val Name: String,
                  @SerializedName("short_code") val ShortCode: String,
                  @SerializedName("enabled_features") val Features: List<String>)
