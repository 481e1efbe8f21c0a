package de.rendavia.mobileservice.messages

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.messages.dto.MessagesRequestDto
import de.rendavia.mobileservice.messages.dto.MessagesResponseDto

/**
 * Loads the shop messages, live or from the static encrypted copy.
 */
interface MessagesRequestHandler {
    suspend fun getMessagesStatic(dto: MessagesRequestDto, fallbackToNonStatic: Boolean = false): MobileServiceResponse.ResponseResult<MessagesResponseDto>
    suspend fun getMessages(): MobileServiceResponse.ResponseResult<MessagesResponseDto>
}
