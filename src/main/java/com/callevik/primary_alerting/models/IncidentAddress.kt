/*
 * IncidentAddress holds a location that Gson parses and that is parcelled by an ordered pair of
 * write and read steps. Incident writes it inline after a presence flag, so any change to the
 * field order here also changes the Incident parcel layout.
 */
package com.callevik.primary_alerting.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class IncidentAddress (
    @SerializedName("street_name") val Street: String,
    @SerializedName("house_number") val HouseNumber: String?,
    @SerializedName("postcode") val PostCode: String?,
    @SerializedName("city") val City: String?,
    @SerializedName("country") val Country: String,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("address_type") val AddressType: String?,
    @SerializedName("formatted_address") var formattedAddress: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Street)
        dest.writeString(HouseNumber)
        dest.writeString(PostCode)
        dest.writeString(City)
        dest.writeString(Country)
        // latitude and longitude are nullable Doubles, so writeValue is used, which writes a type
        // tag before the value and can therefore carry null.
        dest.writeValue(latitude)
        dest.writeValue(longitude)
        dest.writeString(AddressType)
        // formattedAddress is a var, so the value written is whatever it holds at the moment of
        // parcelling.
        dest.writeString(formattedAddress)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IncidentAddress?> = object : Parcelable.Creator<IncidentAddress?> {
            // Values are read in writeToParcel's order: street, house number, postcode, city,
            // country, latitude, longitude, address type and formatted address. Street and Country
            // are non-null, so the !! throws if a null was written, while the other strings pass
            // through as null.
            override fun createFromParcel(source: Parcel): IncidentAddress {
                return IncidentAddress(
                    source.readString()!!,
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString()!!,
                    source.readValue(null) as Double?,
                    source.readValue(null) as Double?,
                    source.readString(),
                    source.readString()
                )
            }

            override fun newArray(size: Int): Array<IncidentAddress?> {
                return arrayOfNulls(size)
            }
        }
    }
}
