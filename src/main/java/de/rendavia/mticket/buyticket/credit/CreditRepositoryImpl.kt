/*
 * Converts between CreditInfo and its stored row form around CreditInfoDao. The product identifier
 * is stored as its JSON string and parsed back with Gson on reading, and a null identifier stays
 * null both ways. Reads map the dao's Flow row by row, so each list the dao emits yields a new
 * list of CreditInfo.
 */
package de.rendavia.mticket.buyticket.credit

import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.model.credit.CreditInfo
import de.rendavia.mticket.model.credit.CreditInfoEntity
import de.rendavia.mticket.model.product.ProductIdentifier
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CreditRepositoryImpl @Inject constructor(
    private val creditInfoDao: CreditInfoDao,
) : CreditRepository {

    override suspend fun deleteAll() = creditInfoDao.deleteAll()

    // The id 0 lets the table number the rows.
    override suspend fun insertAll(credits: List<CreditInfo>) = creditInfoDao.insertAll(
        credits.map { CreditInfoEntity(0, it.productIdentifier?.serializedJsonString, it.name, it.description, it.creditText) },
    )

    override fun getCreditInfos(): Flow<List<CreditInfo>> = creditInfoDao.getAll().map { list ->
        list.map {
            CreditInfo(
                it.productIdentifier?.let { json -> GsonUtils.getGson().fromJson(json, ProductIdentifier::class.java) },
                it.name,
                it.description,
                it.creditText,
            )
        }
    }
}
