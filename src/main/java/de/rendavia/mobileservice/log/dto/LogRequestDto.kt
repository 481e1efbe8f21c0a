/*
 * Wraps a list of LogMessageDto entries in one kotlinx-serializable object.
 */
package de.rendavia.mobileservice.log.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogRequestDto(val logs: List<LogMessageDto>)
