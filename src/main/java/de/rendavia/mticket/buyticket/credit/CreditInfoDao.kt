/*
 * Stores credit rows: a bulk insert and a bulk delete as suspending calls, and a Flow of all rows.
 */
package de.rendavia.mticket.buyticket.credit

import de.rendavia.mticket.model.credit.CreditInfoEntity
import kotlinx.coroutines.flow.Flow

interface CreditInfoDao {

    suspend fun insertAll(list: List<CreditInfoEntity>)

    suspend fun deleteAll()

    fun getAll(): Flow<List<CreditInfoEntity>>
}
