package de.rendavia.mobileservice.customer.email

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.email.dto.EmailSendRequestDto

/**
 * Asks the service to send the account confirmation e-mail again.
 */
interface EmailRequestHandler {
    suspend fun sendConfirmationEmail(emailRequestBody: EmailSendRequestDto?): MobileServiceResponse.EmptyResponse
}
