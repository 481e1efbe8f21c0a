/*
 * Immutable pairing of a storage name with its data held as one string.
 */
package de.rendavia.mticket.peer.storage

data class StorageEntity(
    val storageName: String,
    val data: String)
