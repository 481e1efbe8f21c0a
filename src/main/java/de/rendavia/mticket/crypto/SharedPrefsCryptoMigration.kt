/*
 * Copies every entry of the legacy preferences into the injected encrypted SharedPreferences, then
 * clears the legacy store. Each value is read back as a string and stored with the first type it
 * parses as.
 */
package de.rendavia.mticket.crypto

import android.content.Context
import android.content.SharedPreferences
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.sharedprefs.LegacySharedPrefs
import javax.inject.Inject

class SharedPrefsCryptoMigration(private val context: Context) {

    @Inject
    lateinit var encryptedSharedPreferences: SharedPreferences

    init {
        val mainComponent = MainComponentLocator.getMainComponent(context)
        mainComponent.inject(this)
    }

    fun migrateSharedPrefs() {
        // Using the Legacy Shared prefs for migrating to Encrypted Shared prefs.
        val noneEncryptedSharedPreferences = LegacySharedPrefs.getReadableInstance(context)
        noneEncryptedSharedPreferences.all.keys.also {
            val editor = encryptedSharedPreferences.edit()
            it.forEach { key ->
                val sValue = LegacySharedPrefs.readString(context, key, "")
                // Keys whose value reads as null are skipped and not copied, yet the clear below
                // still removes them.
                sValue?.let {
                    // Types are tried in the order Boolean, Int, Long, String: "true" becomes a
                    // Boolean, "42" an Int, and "3000000000" a Long because it exceeds Int range,
                    // while "TRUE" or "1.5" stay strings since strict parsing accepts only exactly
                    // "true" or "false".
                    val bValue = sValue.toBooleanStrictOrNull()
                    if (bValue != null) { editor.putBoolean(key, bValue); return@forEach }
                    val iValue = sValue.toIntOrNull()
                    if (iValue != null) { editor.putInt(key, iValue); return@forEach }
                    val lValue = sValue.toLongOrNull()
                    if (lValue != null) { editor.putLong(key, lValue); return@forEach }
                    editor.putString(key, sValue); return@forEach
                }
            }
            // The copied values are applied before the legacy store is cleared, so they are queued
            // for writing first.
            editor.apply()
        }
        // clearing the legacy prefs
        noneEncryptedSharedPreferences.edit().clear().apply()
    }
}
