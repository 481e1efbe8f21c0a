/*
 * Immutable value record for one trip, with optional validity fields and tickets held as one
 * string.
 */
package de.rendavia.mticket.peer.trip

data class TripEntity (
    val id: Long,
    val name: String,
    val description: String?,
    val validFrom: Long?,
    val validTo: Long?,
    val validityText: String?,
    val tickets: String,
)
