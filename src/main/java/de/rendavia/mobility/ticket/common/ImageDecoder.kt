package de.rendavia.mobility.ticket.common

import de.rendavia.mobility.ticket.api.ImageData
import java.util.Base64

/**
 * Looks up the Base64-encoded images a ticket carries by their key.
 */
internal class ImageDecoder(private val images: Map<String, String>) {

    /** Throws [NoSuchElementException] for an unknown key, [IllegalArgumentException] for bad Base64. */
    fun getImageDataForKey(key: String): ImageData {
        val encoded = images[key] ?: throw NoSuchElementException("No image for key $key")
        return ImageData.Raw(Base64.getMimeDecoder().decode(encoded.substringAfter("base64,")))
    }
}
