package de.rendavia.mticket.model.storage

/**
 * A named key-value storage of the customer.
 */
data class Storage(
    val name: String,
    val items: List<StorageItem>,
) {
    fun getItem(key: String): StorageItem? = items.firstOrNull { it.key == key }

    /** This storage with the item added, or replacing the item of the same key. */
    fun with(item: StorageItem): Storage = copy(items = items.filter { it.key != item.key } + item)

    fun without(key: String): Storage = copy(items = items.filter { it.key != key })
}
