/*
 * Serializable log entry whose code goes out as message_code, with free text and a parameter list
 * that defaults to empty.
 */
package de.rendavia.mobileservice.log.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogMessageDto(
    @SerialName("message_code")
    val messageCode: String,
    val message: String,
    val params: List<LogMessageParamDto> = emptyList()
)
