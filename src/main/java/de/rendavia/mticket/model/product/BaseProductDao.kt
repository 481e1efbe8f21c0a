/*
 * Declares storage of catalogue products in the table named by TABLE_NAME, which the
 * implementation's SQL is built from; lookups by identifier take its JSON text.
 */
package de.rendavia.mticket.model.product

import kotlinx.coroutines.flow.Flow

interface BaseProductDao {

    suspend fun insertAll(products: List<BaseProductEntity>)

    suspend fun deleteAll()

    suspend fun getAll(): List<BaseProductEntity>

    fun getAllAsFlow(): Flow<List<BaseProductEntity>>

    /** @param productIdentifier the identifier's JSON */
    suspend fun getByProductIdentifier(productIdentifier: String): BaseProductEntity?

    companion object {
        const val TABLE_NAME = "product"
    }
}
