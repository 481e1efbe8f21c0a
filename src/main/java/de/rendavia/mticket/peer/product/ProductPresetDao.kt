/*
 * Suspend storage of product presets: insert, clear, list, and a lookup by identifier that may
 * return null.
 */
package de.rendavia.mticket.peer.product

interface ProductPresetDao {

    suspend fun insertAll(presets: List<ProductPresetEntity>)

    suspend fun deleteAll()

    suspend fun getAll(): List<ProductPresetEntity>

    suspend fun getByIdentifier(identifier: String): ProductPresetEntity?

    companion object {
        const val TABLE_NAME = "product_preset"
    }
}
