/*
 * Stores product presets through ProductPresetDao, keeping each preset's identifier as it is and
 * its cart product as a Gson JSON string. Every read turns rows back into ProductPreset by parsing
 * that string in toModel.
 */
package de.rendavia.mticket.buyticket.product

import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.cartprice.CartProduct
import de.rendavia.mticket.model.product.ProductPreset
import de.rendavia.mticket.peer.product.ProductPresetDao
import de.rendavia.mticket.peer.product.ProductPresetEntity
import javax.inject.Inject

class ProductPresetRepositoryImpl @Inject constructor(
    private val productPresetDao: ProductPresetDao,
) : ProductPresetRepository {

    override suspend fun deleteAll() = productPresetDao.deleteAll()

    /**
     * The type is passed explicitly, so the JSON is written for CartProduct, the same type toModel
     * reads it as.
     */
    override suspend fun insertAll(presets: List<ProductPreset>) = productPresetDao.insertAll(
        presets.map { ProductPresetEntity(it.identifier, GsonUtils.getGson().toJson(it.cartProduct, CartProduct::class.java)) },
    )

    override suspend fun getAll(): List<ProductPreset> = productPresetDao.getAll().map { it.toModel() }

    /**
     * When no row has the identifier, the DAO gives null and nothing is parsed.
     */
    override suspend fun getByIdentifier(identifier: String): ProductPreset? = productPresetDao.getByIdentifier(identifier)?.toModel()

    private fun ProductPresetEntity.toModel() =
        ProductPreset(identifier, GsonUtils.getGson().fromJson(cartProduct, CartProduct::class.java))
}
