package de.rendavia.mticket.buyticket.product

import de.rendavia.mticket.model.product.ProductPreset

/**
 * The product presets of the manifest: cart products prepared under an identifier.
 */
interface ProductPresetRepository {
    suspend fun deleteAll()

    suspend fun insertAll(presets: List<ProductPreset>)

    suspend fun getAll(): List<ProductPreset>

    suspend fun getByIdentifier(identifier: String): ProductPreset?
}
