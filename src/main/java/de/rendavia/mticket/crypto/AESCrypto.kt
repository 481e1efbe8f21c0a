/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, passing ciphertext around
 * as Base64 without line breaks. Both directions derive the key and IV in the same way from the
 * given CryptoKey, so decrypt only reverses output that encrypt produced with the same key. Null
 * input gives null, and the caught crypto exceptions are printed and turned into null.
 */
package de.rendavia.mticket.crypto

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object AESCrypto {
    private const val CIPHER_TRANSFORMATION = "AES/CBC/PKCS5PADDING"
    private const val ENCODING = "UTF-8"
    private const val ALGORITHM = "AES"

    fun encrypt(value: String?, cryptoKey: CryptoKey): String? {
        if (value == null) {
            return null
        }
        try {
            val secretKey = cryptoKey.key
            // Only elements 0 through 15 of the key are used; a shorter key makes slice throw, and
            // that exception is not among the ones caught below.
            val key = secretKey.slice(0..15).toByteArray()
            val sks = SecretKeySpec(key, ALGORITHM)
            // The IV is built from the same bytes as the key, so nothing extra has to be stored
            // beside the ciphertext.
            val iv = IvParameterSpec(key)
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, sks, iv)
            // The plaintext is encoded as UTF-8 before encryption, and decrypt decodes the result
            // with the same charset.
            return Base64.encodeToString(cipher.doFinal(value.toByteArray(Charset.forName(ENCODING))), Base64.NO_WRAP)
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: InvalidKeySpecException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
        }
        return null
    }

    fun decrypt(value: String?, cryptoKey: CryptoKey): String? {
        if (value == null) {
            return null
        }
        try {
            val secretKey = cryptoKey.key
            val key = secretKey.slice(0..15).toByteArray()
            val sks = SecretKeySpec(key, ALGORITHM)
            val iv = IvParameterSpec(key)
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, sks, iv)
            // A wrong key or altered ciphertext usually ends in BadPaddingException, which returns
            // null instead of garbled text.
            return String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: InvalidKeySpecException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
        }
        return null
    }
}
