/*
 * One header row: nullable background, height and column contents.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.Serializable

/**
 * With no defaults, every field, background too, must be present when decoding.
 */
@Serializable
data class HeaderRowDto(
    val background: HeaderContentDto?,
    val height: Int,
    val columns: List<HeaderContentDto>
)
