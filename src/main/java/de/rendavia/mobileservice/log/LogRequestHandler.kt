/*
 * Sends one queued log message per call and returns only the HTTP status.
 */
package de.rendavia.mobileservice.log

import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.log.dto.LogRequestDto

/**
 * Uploads queued log messages.
 */
interface LogRequestHandler {
    suspend fun sendMessage(message: LogRequestDto): MobileServiceResponse.EmptyResponse
}
