/*
 * Models an alert that Gson reads from keys such as Id and CanRespondUntil, and that Android can
 * pass between components as a Parcelable. writeToParcel writes the five fields in a fixed order,
 * and Creator reads them back in that same order, reached through CREATOR.
 */
package com.callevik.primary_alerting.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ResponseAlerts (
    @SerializedName("Id") val id: Int,
    @SerializedName("Status") var status: String,
    @SerializedName("incidentResponseId") var incidentResponseId: Int,
    @SerializedName("CanRespondUntil") var canRespondUntil: String,
    @SerializedName("incidentResponse") var incidentResponse: String?
) : Parcelable {

    /**
     * The write order must match createFromParcel exactly, because a Parcel stores no field names;
     * swapping two writes would misread every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(status)
        parcel.writeInt(incidentResponseId)
        parcel.writeString(canRespondUntil)
        parcel.writeString(incidentResponse)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<ResponseAlerts> {
        override fun createFromParcel(parcel: Parcel): ResponseAlerts {
            // status and canRespondUntil use !!, so a null written for them throws here.
            // incidentResponse may be null.
            return ResponseAlerts(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ResponseAlerts?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Parcelable lookup on Android
         * requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ResponseAlerts> = Creator()
    }
}
