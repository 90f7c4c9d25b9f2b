/*
 * Gson request body carrying only the do_not_disturb flag, which may be null.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class UpdateUserDnD(
    @SerializedName("do_not_disturb") val DoNotDisturb: Boolean?,
)
