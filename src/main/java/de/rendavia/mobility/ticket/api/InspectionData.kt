/*
 * Pairs a number with a color, given as a packed ARGB integer.
 */
package de.rendavia.mobility.ticket.api

import androidx.annotation.ColorInt

data class InspectionData(
    val number: Int,
    @param:ColorInt val color: Int
)
