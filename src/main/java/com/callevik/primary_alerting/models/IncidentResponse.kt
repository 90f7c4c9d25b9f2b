package com.callevik.primary_alerting.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

data class IncidentResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("user_name") val userName: String,
    @SerializedName("user_photo") val photo: UserPhoto,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("responded_at") val RespondedAt: Date?,
    @SerializedName("start_time") val StartResponseTime: Date?,
    @SerializedName("end_time") val endResponseTime: Date?,
    @SerializedName("status") val status: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(userName)
        // photo is written inline with no presence flag, so it must never be null. Its data sits
        // between userName and userId, so UserPhoto must read back exactly what it wrote.
        photo.writeToParcel(dest, flags)
        dest.writeInt(userId)
        dest.writeSerializable(RespondedAt)
        dest.writeSerializable(StartResponseTime)
        dest.writeSerializable(endResponseTime)
        dest.writeString(status)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IncidentResponse?> = object: Parcelable.Creator<IncidentResponse?> {
            override fun createFromParcel(source: Parcel): IncidentResponse {
                // Arguments are read in the order writeToParcel uses. The three timestamps may be
                // null, but userName and status may not.
                return IncidentResponse(
                    source.readInt(),
                    source.readString()!!,
                    UserPhoto.CREATOR.createFromParcel(source),
                    source.readInt(),
                    source.readSerializable() as Date?,
                    source.readSerializable() as Date?,
                    source.readSerializable() as Date?,
                    source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<IncidentResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
