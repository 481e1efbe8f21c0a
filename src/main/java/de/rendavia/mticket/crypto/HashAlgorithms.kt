/*
 * Computes hex-encoded digests and HMACs through the JCA MessageDigest and Mac APIs, and guesses
 * from its length which SHA variant produced a hex string. The String overloads encode their input
 * as UTF-8 and hand it to getHash or getHmacHash, which do the work. Failures are logged and
 * returned as an empty string rather than thrown, so an empty result marks an error.
 */
package de.rendavia.mticket.crypto

import de.rendavia.mticket.common.ConvertUtils
import de.rendavia.mticket.common.LogCat
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

object HashAlgorithms {

    private const val TAG = "HashAlgorithms"

    const val ALGO_SHA1 = "SHA-1"

    const val ALGO_SHA256 = "SHA-256"

    const val ALGO_SHA384 = "SHA-384"

    const val ALGO_SHA512 = "SHA-512"

    const val ALGO_HMACSHA512 = "HmacSHA512"

    /*
     * Returns an HMAC-SHA512 hash of the specified string value using the given key.
     */
    @JvmStatic
    fun getHmacSha512(value: String?, key: String?): String {
        // Null key and value become empty strings; an empty key then makes SecretKeySpec throw
        // IllegalArgumentException, so getHmacHash logs it and returns an empty string.
        val currentKey: String = key ?: ""
        val currentValue: String = value ?: ""
        return getHmacHash(ALGO_HMACSHA512, currentValue.toByteArray(charset = Charsets.UTF_8), currentKey.toByteArray(charset = Charsets.UTF_8))
    }

    @JvmStatic
    fun getHmacHash(algo: String?, value: ByteArray?, key: ByteArray?): String {
        var ret = ""
        try {
            val secretKeySpec = SecretKeySpec(key, algo)
            val privMac = Mac.getInstance(algo)
            privMac.init(secretKeySpec)
            ret = ConvertUtils.convertByteArrayToHexString(privMac.doFinal(value))
        } catch (e: IllegalArgumentException) {
            LogCat.e(TAG, "IllegalArgumentException in getHmacHash(): " + e.message)
        } catch (e: NoSuchAlgorithmException) {
            LogCat.e(TAG, "NoSuchAlgorithmException in getHmacHash(): " + e.message)
        } catch (e: InvalidKeyException) {
            LogCat.e(TAG, "InvalidKeyException in getHmacHash(): " + e.message)
        } catch (e: IllegalStateException) {
            LogCat.e(TAG, "IllegalStateException in getHmacHash(): " + e.message)
        }
        return ret
    }

    @JvmStatic
    fun getSha1(value: String): String {
        val bytes = value.toByteArray(charset = Charsets.UTF_8)
        return getHash(ALGO_SHA1, bytes)
    }

    @JvmStatic
    fun getSha512(value: ByteArray): String {
        return getHash(ALGO_SHA512, value)
    }

    @JvmStatic
    fun getSha512(value: String): String {
        return getSha512(value.toByteArray(charset = Charsets.UTF_8))
    }

    @JvmStatic
    fun getHash(algo: String?, value: ByteArray): String {
        return try {
            // A null algorithm name is replaced by the name "unknown", which is not a digest
            // algorithm, so the call lands in the NoSuchAlgorithmException branch and yields an
            // empty string.
            val md = MessageDigest.getInstance(algo ?: "unknown")
            md.update(value)
            ConvertUtils.convertByteArrayToHexString(md.digest())
        } catch (e: NoSuchAlgorithmException) {
            LogCat.e(TAG, "NoSuchAlgorithmException in getSha512(): " + e.message)
            ""
        }
    }

    @JvmStatic
    fun detectShaHashAlgo(hash: String?): String? {
        hash ?: return null
        // Each pattern is anchored with ^ and $, so find succeeds only when the whole string is
        // hex of exactly that length; a 64-character hex string, for example, fails this
        // 40-character check and returns SHA-256 below.
        var p = Pattern.compile("^[a-f0-9]{40}$", Pattern.CASE_INSENSITIVE)
        var m = p.matcher(hash)

        if (m.find()) {
            return ALGO_SHA1
        }

        p = Pattern.compile("^[a-f0-9]{64}$", Pattern.CASE_INSENSITIVE)
        m = p.matcher(hash)

        if (m.find()) {
            return ALGO_SHA256
        }

        p = Pattern.compile("^[a-f0-9]{96}$", Pattern.CASE_INSENSITIVE)
        m = p.matcher(hash)

        if (m.find()) {
            return ALGO_SHA384
        }

        p = Pattern.compile("^[a-f0-9]{128}$", Pattern.CASE_INSENSITIVE)
        m = p.matcher(hash)

        // Upper- and lower-case hex digits are both accepted; any other length, or any non-hex
        // character, gives null.
        return if (m.find()) ALGO_SHA512 else null
    }
}
