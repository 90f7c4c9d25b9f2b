/*
 * Holds a photo's URLs that Gson maps from JSON and that can be passed through a Parcel. Only
 * Large is nullable. writeToParcel and Creator.createFromParcel must keep the same field order.
 */
package com.callevik.primary_alerting.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class UserPhoto(
    @SerializedName("url") val URL: String,
    @SerializedName("mini_thumbnail") val miniThumbnail: String,
    @SerializedName("medium") val Medium: String,
    @SerializedName("large") val Large: String?,
) : Parcelable {

    class Creator : Parcelable.Creator<UserPhoto> {
        /**
         * Reads the fields in writeToParcel's order. The first three use !!, so a null there
         * throws, while Large may come back null.
         */
        override fun createFromParcel(parcel: Parcel) = UserPhoto(
            URL = parcel.readString()!!,
            miniThumbnail = parcel.readString()!!,
            Medium = parcel.readString()!!,
            Large = parcel.readString(),
        )

        override fun newArray(size: Int): Array<UserPhoto?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * A factory to create instances of the source from a [Parcel].
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UserPhoto> = Creator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(URL)
        dest.writeString(miniThumbnail)
        dest.writeString(Medium)
        // Parcel.writeString accepts null, and readString returns it as null for Large.
        dest.writeString(Large)
    }
}
