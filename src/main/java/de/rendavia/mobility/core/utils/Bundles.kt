package de.rendavia.mobility.core.utils

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import java.io.Serializable

/**
 * Put [List] of [Parcelable] as an [ArrayList] into [Bundle].
 *
 * If [Bundle.putParcelableArrayList] is called with a [List] instead of an [ArrayList] a warning is thrown,
 *  but even worse on the receiving side of the bundle still an [ArrayList] is expected
 *  and therefore a [ClassCastException] is thrown - even though [List] is just an interface for [ArrayList].
 * This method makes sure that the correct type of ArrayList is put in the Bundle.
 *
 * Example usage:
 * <code>
 * Bundle().putAsParcelableArrayList("data_key", data.usages.toList())
 * </code>
 */
@Suppress("unused") // potentially unused return value
fun <T : Parcelable> Bundle.putAsParcelableArrayList(key: String, list: List<T>?): Bundle {
    // An ArrayList is passed through unchanged; any other List is copied into a new ArrayList. A
    // null list stays null, so the key is still written, holding null.
    putParcelableArrayList(key, (list as? ArrayList<T>) ?: list?.let(::ArrayList))
    return this
}

/**
 * Put [List] of [Parcelable] as an [ArrayList] into [Bundle].
 *
 * If [Bundle.putParcelableArrayList] is called with a [List] instead of an [ArrayList] a warning is thrown,
 *  but even worse on the receiving side of the bundle still an [ArrayList] is expected
 *  and therefore a [ClassCastException] is thrown - even though [List] is just an interface for [ArrayList].
 * This method makes sure that the correct type of ArrayList is put in the Bundle.
 *
 * Example usage:
 * <code>
 * intent.putExtraAsParcelableArrayList<DataUsage>("usage_key", data.usages.toList())
 * </code>
 */
@Suppress("UNUSED")
fun <T : Parcelable> Intent.putExtraAsParcelableArrayList(key: String, list: List<T>?): Intent {
    // Same conversion as the Bundle variant. Returns the intent that putParcelableArrayListExtra
    // returns, so calls can be chained.
    return putParcelableArrayListExtra(key, (list as? ArrayList<T>) ?: list?.let(::ArrayList))
}

/**
 * This function will check if the [Bundle] contains an entry with the given [name]
 *  and either get that `Long` or `null`.
 *
 * The `null` is a better indicator would be `receivedBundle["someLong"] as Long?` as the cast would fail:
 * => `java.lang.ClassCastException: java.lang.Integer cannot be cast to java.lang.Long`
 */
fun Bundle.getLongOrNull(name: String): Long? {
    // containsKey is checked first because getLong gives 0 for a missing key, which could not be
    // told apart from a stored 0. A present key holding null or a non-Long still gives 0.
    return if (containsKey(name)) getLong(name) else null
}

/**
 * Get parcelable type object from bundle by key.
 *
 * @param name the key name to apply
 * @return the object
 */
inline fun <reified T> Bundle.getTypedParcelable(name: String): T? {
    // The reified T supplies the class to BundleCompat. A value of another class comes back as
    // null rather than throwing.
    return BundleCompat.getParcelable(this, name, T::class.java)
}

/**
 * Get the `ArrayList<T>` from [Bundle] by key.
 *
 * @param name the key value to apply
 * @return the `ArrayList<T>`
 */
inline fun <reified T> Bundle.getTypedParcelableArrayList(name: String): ArrayList<T>? {
    return BundleCompat.getParcelableArrayList(this, name, T::class.java)
}

/**
 * Get serializable type object from bundle by key.
 *
 * @param name the key name to apply
 * @return the object
 */
inline fun <reified T : Serializable> Bundle.getTypedSerializable(name: String): T? {
    // As with the parcelable getters, a value that is not a T yields null.
    return BundleCompat.getSerializable(this, name, T::class.java)
}

/**
 * Get parcelable type object from intent by key.
 *
 * @param name the key name to apply
 * @return the object
 */
inline fun <reified T> Intent.getTypedParcelableExtra(name: String): T? {
    return IntentCompat.getParcelableExtra(this, name, T::class.java)
}

/**
 * Get the `ArrayList<T>` from intent by key.
 *
 * @param name the key value to apply
 * @return the `ArrayList<T>`
 */
inline fun <reified T> Intent.getTypedParcelableArrayListExtra(name: String): ArrayList<T>? {
    // The element class is checked against T, so a list of another type gives null.
    return IntentCompat.getParcelableArrayListExtra(this, name, T::class.java)
}

/**
 * Get serializable type object from intent by key.
 *
 * @param name the key name to apply
 * @return the object
 */
inline fun <reified T : Serializable> Intent.getTypedSerializableExtra(name: String): T? {
    return IntentCompat.getSerializableExtra(this, name, T::class.java)
}
