/*
 * Contract for billing data: reads come back as Flows wrapped in Resource, while loading more and
 * refreshing are separate calls.
 */
package de.rendavia.mobility.billing.api

import de.rendavia.mobility.core.utils.Resource
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

interface BillingRepository {
    fun allBillings(): Flow<Resource<BillingOverview>>
    fun billingByDate(startDate: LocalDate): Flow<Resource<BillingItem>>
    fun loadMoreBillings()
    /**
     * The only suspend member, so callers must invoke it from a coroutine.
     */
    suspend fun setPaymentMethod(paymentMethodId: String)
    fun refreshAllBillings()
}
