/*
 * Reports, by payment method id, whether a registration succeeded, optionally with extra
 * registration data.
 */
package de.rendavia.mobility.payment.api

interface PaymentRegistrationConfirmationUseCase {
    suspend operator fun invoke(
            paymentMethodId: String,
            success: Boolean,
            registrationData: PaymentRegistrationData? = null
    )
}
