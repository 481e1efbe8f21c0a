/*
 * Declares the one suspending call that fetches tickets for a request and returns the decoded
 * TicketResponseDto in a ResponseResult.
 */
package de.rendavia.mobileservice.ticket

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.ticket.dto.TicketRequestDto
import de.rendavia.mobileservice.ticket.dto.TicketResponseDto

/**
 * Downloads tickets by their ids.
 */
interface TicketRequestHandler {
    suspend fun getTickets(dto: TicketRequestDto?, anonymous: Boolean): MobileServiceResponse.ResponseResult<TicketResponseDto>
}
