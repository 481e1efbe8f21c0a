package de.rendavia.mticket.fragment.ticketlist

/**
 * Opens a trip of the ticket list by its database id.
 */
fun interface TripViewHolderCallback {
    fun onTripClicked(tripId: Long)
}
