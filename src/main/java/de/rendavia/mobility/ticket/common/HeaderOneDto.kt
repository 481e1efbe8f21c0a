/*
 * Carries a header's required global compilation, optional per-state variants, height and fixed
 * flag for serialization.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode as null, height 50 and not fixed.
 */
@Serializable
data class HeaderOneDto(
    val global: HeaderCompilationDto,
    val valid: HeaderCompilationDto? = null,
    val warn: HeaderCompilationDto? = null,
    val future: HeaderCompilationDto? = null,
    val invalid: HeaderCompilationDto? = null,
    val height: Int = 50,
    val fixed: Boolean = false
) : HeaderDto()
