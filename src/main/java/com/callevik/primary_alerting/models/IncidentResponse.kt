package com.callevik.primary_alerting.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

data class IncidentResponse(
    @SerializedName("id") val Id: Int,
    @SerializedName("user_name") val UserName: String,
    @SerializedName("user_photo") val Photo: UserPhoto,
    @SerializedName("user_id") val UserId: Int,
    @SerializedName("responded_at") val RespondedAt: Date?,
    @SerializedName("start_time") val StartResponseTime: Date?,
    @SerializedName("end_time") val EndResponseTime: Date?,
    @SerializedName("status") val Status: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(Id)
        dest.writeString(UserName)
        // Photo is written inline with no presence flag, so it must never be null. Its data sits
        // between UserName and UserId, so UserPhoto must read back exactly what it wrote.
        Photo.writeToParcel(dest, flags)
        dest.writeInt(UserId)
        dest.writeSerializable(RespondedAt)
        dest.writeSerializable(StartResponseTime)
        dest.writeSerializable(EndResponseTime)
        dest.writeString(Status)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IncidentResponse?> = object: Parcelable.Creator<IncidentResponse?> {
            override fun createFromParcel(source: Parcel): IncidentResponse {
                // Arguments are read in the order writeToParcel uses. The three timestamps may be
                // null, but UserName and Status may not.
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
