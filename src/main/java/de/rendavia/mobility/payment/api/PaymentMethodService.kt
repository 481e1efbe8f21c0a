/*
 * Declares how SEPA direct-debit payment methods are registered and how account holder info for
 * the SEPA screen is observed, with the key names of the SEPA input fields.
 */
package de.rendavia.mobility.payment.api

import de.rendavia.mobility.core.utils.Resource
import kotlinx.coroutines.flow.Flow

interface PaymentMethodService {
    suspend fun registerSepaPaymentMethod(
            holder: String,
            iban: String,
            isMandateConfirmed: Boolean
    ): String

    /**
     * Gives a Flow of Resource-wrapped values, so callers observe it over time instead of getting
     * one result.
     */
    fun accountHolderInfoForSepaScreen(): Flow<Resource<SepaAccountHolderInfo>>

    object SepaInputKeys {
        const val HOLDER = "holder"
        const val IBAN = "iban"
        const val MANDATE_CONFIRMED = "isMandateConfirmed"

        /**
         * All keys of the input data map: [HOLDER], [IBAN], [MANDATE_CONFIRMED].
         */
        val knownKeys = setOf(HOLDER, IBAN, MANDATE_CONFIRMED)
    }
}
