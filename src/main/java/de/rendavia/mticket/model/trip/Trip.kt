/*
 * Holds one trip's name, description, validity window, validity text and ticket strings. Gson
 * serialises it through the SerializedName keys, and Android components pass it to each other as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * and CREATOR rebuilds a Trip through that constructor. TripDto.toModel builds a Trip from a sync
 * DTO and turns its local date-times into Dates in a given zone.
 */
package de.rendavia.mticket.model.trip

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import de.rendavia.mobileservice.sync.dto.TripDto
import de.rendavia.mticket.model.BaseModel
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

class Trip() : BaseModel(), Parcelable {

    /**
     * Local row id, marked transient so Gson neither writes nor reads it.
     */
    @Transient
    var databaseId = 0L

    @SerializedName("name")
    var name: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("validFrom")
    var validFrom: Date? = null

    @SerializedName("validTo")
    var validTo: Date? = null

    @SerializedName("validityText")
    var validityText: String? = null

    @SerializedName("tickets")
    var tickets: MutableList<String> = ArrayList()

    constructor(parcel: Parcel) : this() {
        databaseId = parcel.readLong()
        name = parcel.readString()
        description = parcel.readString()
        // A stored -1 means the date was null, so it comes back as null; any other value is read
        // as epoch milliseconds.
        validFrom = parcel.readLong().takeIf { it != -1L }?.let { Date(it) }
        validTo = parcel.readLong().takeIf { it != -1L }?.let { Date(it) }
        validityText = parcel.readString()
        // Fills the list created by the field initialiser rather than assigning a new one.
        parcel.readStringList(tickets)
    }

    constructor(
        databaseId: Long,
        name: String?,
        description: String?,
        validFrom: Date?,
        validTo: Date?,
        validityText: String?,
        tickets: MutableList<String>
    ) : this() {
        this.databaseId = databaseId
        this.name = name
        this.description = description
        this.validFrom = validFrom
        this.validTo = validTo
        this.validityText = validityText
        this.tickets = tickets
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(databaseId)
        parcel.writeString(name)
        parcel.writeString(description)
        // Null dates are written as -1 to match the check in the Parcel constructor.
        parcel.writeLong(validFrom?.time ?: -1)
        parcel.writeLong(validTo?.time ?: -1)
        parcel.writeString(validityText)
        parcel.writeStringList(tickets)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Trip> = object : Parcelable.Creator<Trip> {
            override fun createFromParcel(parcel: Parcel): Trip {
                return Trip(parcel)
            }

            override fun newArray(size: Int): Array<Trip?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A model built from a DTO gets databaseId 0, and a null validFrom or validTo stays null.
         */
        fun TripDto.toModel(timeZone: ZoneId): Trip {
            return Trip(
                databaseId = 0,
                name = name,
                description = description,
                validFrom = validFrom?.toDate(timeZone),
                validTo = validTo?.toDate(timeZone),
                validityText = validityText,
                tickets = tickets
            )
        }

        /**
         * Reads the date-time as wall-clock time in timeZone, so the same DTO value gives a
         * different instant for each zone.
         */
        private fun LocalDateTime.toDate(timeZone: ZoneId): Date {
            return Date.from(atZone(timeZone).toInstant())
        }
    }
}
