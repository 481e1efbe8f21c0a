package de.rendavia.mticket.sharedprefs

import android.content.SharedPreferences

import de.rendavia.mticket.utils.CoDispatchers

import javax.inject.Inject

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn

class SharedPrefsWrapper @Inject constructor(
    private val sharedPreferences: SharedPreferences,
    private val coDispatchers: CoDispatchers
) {

    /**
     * Checks whether the given key is present in the shared preferences.
     */
    fun containsPreference(key: MobileShopPrefKey): Boolean {
        return sharedPreferences.contains(key.key)
    }

    /**
     * Removes the given key from the SharedPreferences.
     */
    fun removePreference(key: MobileShopPrefKey) {
        // apply() updates memory at once and writes to disk asynchronously. A read right after
        // sees the change, and registered listeners are notified.
        sharedPreferences.edit()
            .remove(key.key)
            .apply()
    }

    /**
     * Returns a flow of the saved value, emitting @param defaultValue while it is not present.
     */
    fun stringPreferenceAsFlow(key: MobileShopPrefKey, defaultValue: String?): Flow<String?> =
        asFlow(key.key) { preferences -> preferences.getString(key.key, defaultValue) }

    /**
     * Retrieves String from the SharedPreferences or returns @param defaultValue.
     */
    fun getStringPreference(key: MobileShopPrefKey, defaultValue: String?): String? {
        return sharedPreferences.getString(key.key, defaultValue)
    }

    /**
     * Writes String into the SharedPreferences.
     */
    fun putStringPreference(key: MobileShopPrefKey, value: String?) {
        sharedPreferences.edit()
            .putString(key.key, value)
            .apply()
    }

    /**
     * Returns a flow of the saved value, emitting @param defaultValue while it is not present.
     */
    fun intPreferenceAsFlow(key: MobileShopPrefKey, defaultValue: Int): Flow<Int> =
        asFlow(key.key) { preferences -> preferences.getInt(key.key, defaultValue) }

    /**
     * Retrieves Int from the SharedPreferences or returns @param defaultValue.
     */
    fun getIntPreference(key: MobileShopPrefKey, defaultValue: Int): Int {
        // Throws ClassCastException if the key holds a value of another type. The default only
        // covers a missing key.
        return sharedPreferences.getInt(key.key, defaultValue)
    }

    /**
     * Returns a flow of the saved value, emitting @param defaultValue while it is not present.
     */
    fun longPreferenceAsFlow(key: MobileShopPrefKey, defaultValue: Long): Flow<Long> =
        asFlow(key.key) { preferences -> preferences.getLong(key.key, defaultValue) }

    /**
     * Retrieves Long from the SharedPreferences or returns @param defaultValue.
     */
    fun getLongPreference(key: MobileShopPrefKey, defaultValue: Long): Long {
        return sharedPreferences.getLong(key.key, defaultValue)
    }

    /**
     * Writes Long into the SharedPreferences.
     */
    fun putLongPreference(key: MobileShopPrefKey, value: Long) {
        sharedPreferences.edit()
            .putLong(key.key, value)
            .apply()
    }

    /**
     * Returns a flow of the saved value, emitting @param defaultValue while it is not present.
     */
    fun floatPreferenceAsFlow(key: MobileShopPrefKey, defaultValue: Float): Flow<Float> =
        asFlow(key.key) { preferences -> preferences.getFloat(key.key, defaultValue) }

    /**
     * Retrieves Float from the SharedPreferences or returns @param defaultValue.
     */
    fun getFloatPreference(key: MobileShopPrefKey, defaultValue: Float): Float {
        return sharedPreferences.getFloat(key.key, defaultValue)
    }

    /**
     * Returns a flow of the saved value, emitting @param defaultValue while it is not present.
     */
    fun booleanPreferenceAsFlow(key: MobileShopPrefKey, defaultValue: Boolean): Flow<Boolean> =
        asFlow(key.key) { preferences -> preferences.getBoolean(key.key, defaultValue) }

    /**
     * Retrieves Boolean from the SharedPreferences or returns @param defaultValue.
     */
    fun getBooleanPreference(key: MobileShopPrefKey, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key.key, defaultValue)
    }

    /**
     * Writes Boolean into the SharedPreferences.
     */
    fun putBooleanPreference(key: MobileShopPrefKey, value: Boolean) {
        sharedPreferences.edit()
            .putBoolean(key.key, value)
            .apply()
    }

    /**
     * Emits the current value of [key] and every later change of it until the flow is cancelled.
     */
    private inline fun <T> asFlow(key: String, crossinline accessor: (SharedPreferences) -> T): Flow<T> = callbackFlow {
        // flowOn runs this block on coDispatchers.io, so the first read, which may wait for the
        // file to load, stays off the collector's thread.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, changedKey ->
            if (changedKey == key) {
                // Changes to other keys are ignored. A null changedKey never matches the non-null
                // key, so it emits nothing.
                trySendBlocking(accessor(preferences))
            }
        }
        // Registered before the first read, so a change made between reading and registering still
        // reaches the flow.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
        // The current value is sent first. After conflate() a slow collector only gets the newest
        // value, so intermediate changes may be skipped.
        trySendBlocking(accessor(sharedPreferences))
        // Unregisters when the collector cancels. callbackFlow requires awaitClose, otherwise the
        // listener would outlive the flow.
        awaitClose { sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
        .conflate()
        .flowOn(coDispatchers.io)
}
