package de.rendavia.mobility.ticket.common

import kotlinx.serialization.Serializable

/**
 * Only global is required; absent height and fixed become 50 and false.
 */
@Serializable
data class HeaderOneDto(
    val global: HeaderCompilationDto,
    val valid: HeaderCompilationDto?,
    val warn: HeaderCompilationDto?,
    val future: HeaderCompilationDto?,
    val invalid: HeaderCompilationDto?,
    val height: Int = 50,
    val fixed: Boolean = false
) : HeaderDto()
