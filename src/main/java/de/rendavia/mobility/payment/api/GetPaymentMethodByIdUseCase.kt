/*
 * Given an id, asFlow yields a Flow of Resource-wrapped PaymentMethod values.
 */
package de.rendavia.mobility.payment.api

import de.rendavia.mobility.core.utils.Resource
import kotlinx.coroutines.flow.Flow

interface GetPaymentMethodByIdUseCase {

    fun asFlow(paymentMethodId: String): Flow<Resource<PaymentMethod>>
}
