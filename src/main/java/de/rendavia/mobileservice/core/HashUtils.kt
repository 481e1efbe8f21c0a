/*
 * Computes HMAC-SHA512, SHA-1 and SHA-512 digests of UTF-8 text and renders them as lowercase hex
 * through one shared table lookup. Errors from the crypto providers are logged and turned into an
 * empty string instead of being thrown. Callers must therefore treat an empty result as a failure.
 */
package de.rendavia.mobileservice.core

import android.util.Log

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HashUtils {
    private const val TAG = "HashUtils"
    private val HEX_CHAR_TABLE = byteArrayOf(
        '0'.code.toByte(),
        '1'.code.toByte(),
        '2'.code.toByte(),
        '3'.code.toByte(),
        '4'.code.toByte(),
        '5'.code.toByte(),
        '6'.code.toByte(),
        '7'.code.toByte(),
        '8'.code.toByte(),
        '9'.code.toByte(),
        'a'.code.toByte(),
        'b'.code.toByte(),
        'c'.code.toByte(),
        'd'.code.toByte(),
        'e'.code.toByte(),
        'f'.code.toByte()
    )


    fun getHmacSha512(inputValue: String, inputKey: String): String {
        // The value is encoded as UTF-8 before the MAC is computed.
        return getHmacSha512(inputValue.toByteArray(), inputKey)
    }

    /**
     * Keys the MAC with the UTF-8 bytes of inputKey. On success the returned hex string has 128
     * characters.
     */
    fun getHmacSha512(inputValue: ByteArray, inputKey: String): String {
        var hmacString = ""
        try {
            val eosKeySpec = SecretKeySpec(inputKey.toByteArray(), "HmacSHA512")
            val mac = Mac.getInstance("HmacSHA512")
            mac.init(eosKeySpec)
            val result = mac.doFinal(inputValue)

            hmacString = convertByteArrayToHexString(result)
        } catch (iae: IllegalArgumentException) {
            Log.e(TAG, "IllegalArgumentException in getHmacSha512(): " + iae.message)
        } catch (nsae: NoSuchAlgorithmException) {
            Log.e(TAG, "NoSuchAlgorithmException in getHmacSha512(): " + nsae.message)
        } catch (ike: InvalidKeyException) {
            Log.e(TAG, "InvalidKeyException in getHmacSha512(): " + ike.message)
        } catch (ise: IllegalStateException) {
            Log.e(TAG, "IllegalStateException in getHmacSha512(): " + ise.message)
        }

        return hmacString
    }

    private fun convertByteArrayToHexString(raw: ByteArray): String {
        // Each byte yields two characters, high nibble first.
        val hex = ByteArray(2 * raw.size)
        var index = 0

        for (b in raw) {
            // The mask removes sign extension, so byte -1 becomes 255. Without it, the shift would
            // give an out-of-range index. With the mask, 0xFF maps to "ff" and 0x3A to "3a".
            val v: Int = b.toInt() and 0xFF
            hex[index++] = HEX_CHAR_TABLE[v ushr 4]

            hex[index++] = HEX_CHAR_TABLE[v and 0xF]
        }

        return String(hex, StandardCharsets.UTF_8)
    }

    /**
     * Returns 40 hex characters, or an empty string when the provider lacks SHA-1.
     */
    fun getSha1(value: String): String {
        var pathHash: String
        try {
            val messageDigest = MessageDigest.getInstance("SHA-1")
            messageDigest.update(value.toByteArray())

            val hashBytes = messageDigest.digest()

            pathHash = convertByteArrayToHexString(hashBytes)
        } catch (ex: NoSuchAlgorithmException) {
            Log.e(TAG, "messages digest instance not found", ex)
            pathHash = ""
        }

        return pathHash
    }

    /**
     * Returns 128 hex characters, or an empty string when SHA-512 is unavailable.
     */
    fun getSha512(value: String): String {
        var hash: String
        try {
            val messageDigest = MessageDigest.getInstance("SHA-512")
            messageDigest.update(value.toByteArray())

            val hashBytes = messageDigest.digest()

            hash = convertByteArrayToHexString(hashBytes)
        } catch (ex: NoSuchAlgorithmException) {
            Log.e(TAG, "messages digest instance not found", ex)
            hash = ""
        }

        return hash
    }
}
