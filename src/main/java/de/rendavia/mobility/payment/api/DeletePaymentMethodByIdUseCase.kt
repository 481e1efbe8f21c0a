/*
 * Suspending operator call that takes a payment method id and returns Unit.
 */
package de.rendavia.mobility.payment.api

interface DeletePaymentMethodByIdUseCase {

    suspend operator fun invoke(paymentMethodId: String)
}
