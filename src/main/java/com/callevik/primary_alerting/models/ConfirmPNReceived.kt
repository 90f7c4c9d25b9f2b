/*
 * Carries a single status value, serialized as the status field.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

data class ConfirmPNReceived(@SerializedName("status") val Status: String)
