package de.rendavia.mticket.crypto

/**
 * A symmetric key for [AESCrypto]; its first 16 characters are the AES key.
 */
class CryptoKey(val key: String)
