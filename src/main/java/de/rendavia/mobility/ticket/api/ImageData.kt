/*
 * Describes an image either as a drawable resource id or as raw bytes, so callers can supply
 * bundled or loaded images.
 */
package de.rendavia.mobility.ticket.api

import androidx.annotation.DrawableRes

sealed class ImageData {
    data class Resource(@param:DrawableRes val resId: Int) : ImageData()
    class Raw(val rawData: ByteArray) : ImageData() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as Raw

            // Comparing the array contents, not its reference, makes two Raw values with equal
            // bytes equal, and the content-based hash keeps them consistent.
            return rawData.contentEquals(other.rawData)
        }

        override fun hashCode(): Int {
            return rawData.contentHashCode()
        }
    }
}
