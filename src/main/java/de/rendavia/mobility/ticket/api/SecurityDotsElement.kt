/*
 * Header element that configures security dots: their count, default and active colors and
 * diameters, center spacing, a shift duration and a reversed flag.
 */
package de.rendavia.mobility.ticket.api

import kotlin.time.Duration

data class SecurityDotsElement(
    val dotCount: Int,
    val colorDefault: Long,
    val colorActive: Long,
    val diameterDefault: Int,
    val diameterActive: Int,
    val centerDistance: Int,
    val shiftDuration: Duration,
    val reversed: Boolean
) : TicketHeaderElement
