/*
 * Models a ticket user as an id, a string map and an optional decoded icon Bitmap, and moves it
 * through Android Parcels. The id TICKET_USER_ME_ID (-1) marks the 'me' user, and me() builds that
 * user with no data or icon. The secondary constructors all end in the primary one: a raw icon
 * blob is decoded with BitmapFactory, and a null map becomes empty. Equality and hashing use only
 * id and data, so the icon is ignored. writeToParcel and CREATOR must keep the same field order:
 * id, entry count, key/value pairs, then the icon.
 */
package de.rendavia.mticket.model.ticketuser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 * Model representing a ticket user.
 * The TicketUser stores a Map of Strings and an optional icon.
 * Possible Strings common in the data are "first_name" and "last_name".
 */
class TicketUser : Parcelable {
    var id: Long
    val data: Map<String, String>
    var decodedIcon: Bitmap? = null

    /**
     * A null map becomes empty and the id is always the 'me' id, so this constructor cannot create
     * any other user.
     */
    constructor(data: HashMap<String, String>?) : this(TICKET_USER_ME_ID, data ?: emptyMap())

    /**
     * If the blob cannot be decoded, BitmapFactory returns null and the user has no icon.
     */
    constructor(id: Long, data: Map<String, String>, iconBlob: ByteArray?) : this(
        id,
        data,
        if (iconBlob != null) BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.size) else null
    )

    constructor(id: Long, data: Map<String, String>, decodedIcon: Bitmap? = null) {
        this.id = id
        this.data = data
        this.decodedIcon = decodedIcon
    }

    val isMe: Boolean
        get() = id == TICKET_USER_ME_ID

    val firstName: String
        get() = data["first_name"] ?: ""
    val lastName: String
        get() = data["last_name"] ?: ""

    val fullName: CharSequence
        get() {
            val first = firstName
            val last = lastName
            // Example: first "A" and last "" gives "A"; both set gives "A B" with one space; both
            // empty gives "".
            return if (first.isEmpty()) last else if (last.isEmpty()) first else "$first $last"
        }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("TicketUser{")
        builder.append("id=").append(id)
        builder.append(" data=").append(data)
        if (decodedIcon != null) {
            // byteCount is the pixel memory of the decoded bitmap in bytes, not the size of a
            // compressed icon.
            val size = decodedIcon!!.byteCount
            builder.append(" (has icon of length ").append(size).append(")")
        }
        builder.append("}")
        return builder.toString()
    }

    override operator fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        if (o == null || javaClass != o.javaClass) {
            return false
        }
        val that = o as TicketUser
        return if (id != that.id) {
            false
        } else data == that.data
    }

    override fun hashCode(): Int {
        var result: Int = java.lang.Long.valueOf(id).hashCode()
        result = 31 * result + data.hashCode()
        return result
    }

    // region Parcelable
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        // The entry count written before the pairs tells createFromParcel how many key/value reads
        // to make.
        dest.writeInt(data.size)
        for ((key, value) in data) {
            dest.writeString(key)
            dest.writeString(value)
        }
        dest.writeParcelable(decodedIcon, flags)
    }

    companion object {
        private const val TAG = "TicketUser"

        /**
         * Value to be used for identifying the ticket user 'me'.
         */
        const val TICKET_USER_ME_ID: Long = -1

        /**
         * To be used with Gson for deserialization of Map from JsonBody.
         */
        @JvmField
        val TYPE_OF_DATA: Type = object : TypeToken<HashMap<String, String>>() {}.type

        @JvmStatic
        fun me(): TicketUser {
            // the 'me' user only knows the "me" id and has no data or icon
            return TicketUser(TICKET_USER_ME_ID, emptyMap(), null as Bitmap?)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<TicketUser> = object : Parcelable.Creator<TicketUser> {
            override fun createFromParcel(source: Parcel): TicketUser {
                val id = source.readLong()
                val dataSize = source.readInt()
                val data: MutableMap<String?, String?> = LinkedHashMap(dataSize)
                for (i in 0 until dataSize) {
                    // The key is read before the value because Kotlin evaluates the index argument
                    // first, which matches the write order.
                    data[source.readString()] = source.readString()
                }
                val icon: Bitmap? = source.readParcelable<Bitmap?>(TicketUser::class.java.classLoader)
                @Suppress("UNCHECKED_CAST")
                return TicketUser(id, data as Map<String, String>, icon)
            }

            override fun newArray(size: Int): Array<TicketUser?> {
                return arrayOfNulls<TicketUser>(size)
            }
        }

        /**
         * Crops the centre square, using the shorter side as its edge; e.g. 100x160 gives yOffset
         * 30 and a 100x100 crop.
         */
        fun makeSquareBitmap(bmp: Bitmap): Bitmap {
            val width = bmp.width
            val height = bmp.height
            return if (width < height) {
                val yOffset = (height - width) / 2
                Bitmap.createBitmap(bmp, 0, yOffset, width, width)
            } else {
                val xOffset = (width - height) / 2
                Bitmap.createBitmap(bmp, xOffset, 0, height, height)
            }
        }
    }
    // endregion
}
