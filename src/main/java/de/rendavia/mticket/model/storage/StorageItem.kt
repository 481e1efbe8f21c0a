package de.rendavia.mticket.model.storage

/**
 * One value of a customer storage.
 *
 * @param updatedAt when the value was last changed, in milliseconds since the epoch
 */
data class StorageItem(
    val key: String,
    val value: String,
    val updatedAt: Long,
)
