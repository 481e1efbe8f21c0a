/*
 * Derives an AES key from a string, decrypts AES-CBC data with that key, and inflates gzip bytes
 * into UTF-8 text.
 */
package de.rendavia.mobileservice.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.Key
import java.util.zip.GZIPInputStream

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    private const val KEY_ALGORITHM = "AES"
    /**
     * With NoPadding the input length must be a multiple of 16 bytes. Any padding in the plaintext
     * is returned unchanged.
     */
    private const val CIPHER_TRANSFORMATION = "AES/CBC/NoPadding"

    fun getAESKey(apikeyString: String): Key {
        val apikey = apikeyString.toByteArray()

        return when {
            // The UTF-8 bytes are zero-padded up to the next AES key size or cut to 32. A 20-byte
            // string gives a 24-byte key, and a 40-byte one keeps its first 32 bytes.
            apikey.size <= 16 -> apikey.copyOf(16)
            apikey.size <= 24 -> apikey.copyOf(24)
            else -> apikey.copyOf(32)
        }.let { SecretKeySpec(it, KEY_ALGORITHM) }
    }

    fun decrypt(encryptedData: ByteArray, key: Key): ByteArray {
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)

        // Decrypts with an all-zero IV of one block size
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ByteArray(cipher.blockSize)))

        return cipher.doFinal(encryptedData)
    }

    fun gunzip(compressed: ByteArray): String {
        val decompressed = ByteArrayOutputStream()
        val compressedInputStream = ByteArrayInputStream(compressed)
        val buffer = ByteArray(32)
        var gzip: GZIPInputStream? = null

        try {
            // Reads 32 bytes per step. Read errors propagate, while errors on close are only
            // printed.
            gzip = GZIPInputStream(compressedInputStream, buffer.size)
            var length = gzip.read(buffer)
            while (length != -1) {
                decompressed.write(buffer, 0, length)
                length = gzip.read(buffer)
            }
        } finally {
            try {
                gzip?.close()
                compressedInputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return decompressed.toString("UTF-8")
    }
}
