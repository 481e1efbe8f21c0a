/*
 * Serializable header layout with a required background and four side slots, each defaulting to
 * HeaderContentDto.Inherit unless set, possibly to null.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.Serializable

@Serializable
data class HeaderCompilationDto(
    val background: HeaderContentDto?,
    val left: HeaderContentDto? = HeaderContentDto.Inherit,
    val top: HeaderContentDto? = HeaderContentDto.Inherit,
    val right: HeaderContentDto? = HeaderContentDto.Inherit,
    val bottom: HeaderContentDto? = HeaderContentDto.Inherit
)
