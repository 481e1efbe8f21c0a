/*
 * Top seller storage: suspend calls to insert, clear, list and find by id, and a non-suspend
 * getAllAsFlow giving the full list as a Flow.
 */
package de.rendavia.mticket.peer.product

import de.rendavia.mticket.model.product.BaseTopSellerEntity
import kotlinx.coroutines.flow.Flow

interface TopSellerDao {

    suspend fun insertAll(topSellers: List<BaseTopSellerEntity>)

    suspend fun deleteAll()

    suspend fun getAll(): List<BaseTopSellerEntity>

    fun getAllAsFlow(): Flow<List<BaseTopSellerEntity>>

    suspend fun getById(id: Int): BaseTopSellerEntity?

    companion object {
        const val TABLE_NAME = "topseller"
    }
}
