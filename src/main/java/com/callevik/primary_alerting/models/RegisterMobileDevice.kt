/*
 * Describes a device for Gson as JSON: its token, app_id, uuid, version details, platform, brand
 * and model, plus a kill_session flag.
 */
package com.callevik.primary_alerting.models

import com.google.gson.annotations.SerializedName

/**
 * Only forceExpireSession is a var, so it alone can change after construction; its JSON key stays
 * kill_session.
 */
data class RegisterMobileDevice (
    @SerializedName("token") val Token: String,
    @SerializedName("app_id") val AppId: String,
    @SerializedName("uuid") val UUID: String,
    @SerializedName("version") val Version: String,
    @SerializedName("app_version") val AppVersion: String,
    @SerializedName("platform") val Platform: String,
    @SerializedName("brand") val Brand: String,
    @SerializedName("model_info") val Model: String,
    @SerializedName("gsm_version") val GSMVersion: String,
    @SerializedName("kill_session") var forceExpireSession: Boolean
)
