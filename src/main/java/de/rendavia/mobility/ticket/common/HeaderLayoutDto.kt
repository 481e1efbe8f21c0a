/*
 * Carries a header's optional background and rows, plus an overlay flag.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.Serializable

/**
 * Absent overlay decodes as false.
 */
@Serializable
internal data class HeaderLayoutDto(
    val background: HeaderContentDto?,
    val overlay: Boolean = false,
    val rows: List<HeaderRowDto>?,
)
