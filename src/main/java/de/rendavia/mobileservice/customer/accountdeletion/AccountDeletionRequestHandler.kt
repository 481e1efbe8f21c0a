package de.rendavia.mobileservice.customer.accountdeletion

import de.rendavia.mobileservice.core.MobileServiceResponse

/**
 * Asks the service to delete the logged-in customer's account.
 */
interface AccountDeletionRequestHandler {
    suspend fun deleteAccount(): MobileServiceResponse.EmptyResponse
}
