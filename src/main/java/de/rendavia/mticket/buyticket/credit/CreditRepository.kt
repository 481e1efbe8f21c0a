package de.rendavia.mticket.buyticket.credit

import de.rendavia.mticket.model.credit.CreditInfo
import kotlinx.coroutines.flow.Flow

/**
 * The customer's credits as the last ticket sync or purchase reported them.
 */
interface CreditRepository {
    suspend fun deleteAll()

    suspend fun insertAll(credits: List<CreditInfo>)

    fun getCreditInfos(): Flow<List<CreditInfo>>
}
