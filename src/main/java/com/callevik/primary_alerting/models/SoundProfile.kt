/*
 * Holds one sound profile that Gson maps from capitalized JSON keys and that can be passed through
 * a Parcel. writeToParcel and Creator.createFromParcel must handle the fields in the same order.
 */
package com.callevik.primary_alerting.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName


data class SoundProfile(
    @SerializedName("Id") val ID: String,
    @SerializedName("Name") var Name: String,
    @SerializedName("VibrateLevel") var VibrateLevel: String,
    @SerializedName("Sound") var Sound: String,
    @SerializedName("Volume") var Volume: Number,
    @SerializedName("Active") var active: Boolean,
) : Parcelable {

    class Creator : Parcelable.Creator<SoundProfile> {
        /**
         * Reads the fields in the order writeToParcel writes them. Each !! turns a null string in
         * the parcel into a NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel) = SoundProfile(
            ID = parcel.readString()!!,
            Name = parcel.readString()!!,
            VibrateLevel = parcel.readString()!!,
            Sound = parcel.readString()!!,
            Volume = parcel.readSerializable() as Number,
            active = parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<SoundProfile?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * A factory to create instances of the source from a [Parcel].
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SoundProfile> = Creator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ID)
        dest.writeString(Name)
        dest.writeString(VibrateLevel)
        dest.writeString(Sound)
        // Volume is written as a Serializable, so a boxed Int or Float comes back with its own
        // type.
        dest.writeSerializable(Volume)
        // active is stored as 1 or 0, and the reader treats any nonzero int as true.
        dest.writeInt(if (active) 1 else 0)
    }
}
