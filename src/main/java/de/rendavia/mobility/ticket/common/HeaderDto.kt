/*
 * Sealed serializable header base; every subclass shares a mutable warnTime starting at 120.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.Serializable

@Serializable
sealed class HeaderDto {
    var warnTime: Int = 120
}
