package de.rendavia.mobileservice.receipt

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.receipt.dto.ReceiptTicketDto

/**
 * Asks the service to send the receipt of a purchase.
 */
interface ReceiptRequestHandler {
    suspend fun requestReceipt(dto: ReceiptTicketDto): MobileServiceResponse.EmptyResponse
}
