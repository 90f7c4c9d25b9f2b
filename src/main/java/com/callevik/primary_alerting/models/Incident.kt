/*
 * Incident holds one alert as Gson parses it from the JSON keys named in each SerializedName, and
 * it flattens itself into an Android Parcel so it can be passed between components. writeToParcel
 * and CREATOR.createFromParcel must handle the fields in exactly the same order, because the
 * Parcel carries no field names. The nested address and responses are written inline by their own
 * writeToParcel and read back by their own CREATOR, so their layouts become part of this one.
 */
package com.callevik.primary_alerting.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

data class Incident(
    @SerializedName("id") val id: Int,
    @SerializedName("prio") val prio: String?,
    @SerializedName("body") val body: String,
    @SerializedName("address") val address: IncidentAddress?,
    @SerializedName("incident_responses") val responses: List<IncidentResponse>,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("end_time") val EndTime: Date?,
    @SerializedName("can_respond_until") val canRespondUntil: Date?,
    @SerializedName("type") val type: String?,
    @SerializedName("message_to_speech_url") val messageToSpeechUrl: String
) : Parcelable {

    /**
     * Returning 0 declares that the parcelled contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(prio)
        dest.writeString(body)
        // The address is nullable, so a 1 or 0 flag is written first, and the reader checks this
        // flag before handing the Parcel to IncidentAddress.CREATOR.
        if (address == null) dest.writeInt(0) else {
            dest.writeInt(1)
            address.writeToParcel(dest, flags)
        }
        // The count comes before the items, so the reader knows how many to read. For two
        // responses this writes 2 and then two response blocks back to back, with nothing between
        // them.
        dest.writeInt(responses.size)
        for (response in responses) {
            response.writeToParcel(dest, flags)
        }
        dest.writeSerializable(createdAt)
        dest.writeSerializable(EndTime)
        dest.writeSerializable(canRespondUntil)
        dest.writeString(type)
        dest.writeString(messageToSpeechUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Incident?> = object : Parcelable.Creator<Incident?> {
            override fun createFromParcel(source: Parcel): Incident {
                val id = source.readInt()
                val prio = source.readString()
                val body = source.readString()
                val hasAddress = source.readInt() != 0
                val address = if (hasAddress) IncidentAddress.CREATOR.createFromParcel(source) else null
                val responsesCount = source.readInt()
                val responses = mutableListOf<IncidentResponse>()
                // Each response is read in place and consumes exactly what its writeToParcel
                // wrote. The !! is needed because CREATOR is typed as a Creator of a nullable
                // IncidentResponse, while the list holds non-null items.
                repeat(responsesCount) {
                    responses.add(
                        IncidentResponse.CREATOR.createFromParcel(source)!!
                    )
                }
                // Dates are passed as serialized objects. A null EndTime or canRespondUntil is
                // read back as null, but createdAt must be present because it is cast to a
                // non-null Date.
                val createdAt = source.readSerializable() as Date
                val endTime = source.readSerializable() as Date?
                val canRespondUntil = source.readSerializable() as Date?
                val type = source.readString()
                val messageToSpeechUrl = source.readString()
                // body and messageToSpeechUrl are non-null constructor parameters, so a null read
                // back from the Parcel throws here, whereas prio and type stay nullable.
                return Incident(
                    id, prio, body!!, address, responses, createdAt, endTime,
                    canRespondUntil, type, messageToSpeechUrl!!
                )
            }

            override fun newArray(size: Int): Array<Incident?> {
                return arrayOfNulls(size)
            }
        }
    }
}
