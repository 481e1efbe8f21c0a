/*
 * Serializable header variant with a required global layout and nullable layouts for the valid,
 * warn, future and invalid states.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This name identifies the class when it is serialized polymorphically as HeaderDto.
 */
@Serializable
@SerialName("eos2.0")
internal data class HeaderTwoDto(
    val global: HeaderLayoutDto,
    val valid: HeaderLayoutDto?,
    val warn: HeaderLayoutDto?,
    val future: HeaderLayoutDto?,
    val invalid: HeaderLayoutDto?
) : HeaderDto()
