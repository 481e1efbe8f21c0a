package de.rendavia.mticket.fragment.trip

import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.model.trip.Trip
import de.rendavia.mticket.peer.ticket.TicketMetaRepository
import de.rendavia.mticket.peer.trip.TripRepository
import de.rentero.mobile.android.R
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Joins a trip with the tickets it consists of: the trip's name as title, then its tickets that
 * are still valid, then, under their own title, those that are expired or no longer on the device.
 */
class ConnectTripWithTicketMetaUseCaseImpl @Inject constructor(
    private val tripRepository: TripRepository,
    private val ticketMetaRepository: TicketMetaRepository,
    private val networkTimeUtils: NetworkTimeUtils,
) {
    fun getTripTicketList(tripDatabaseId: Long): Flow<List<TripTicketListElement>> {
        val now = networkTimeUtils.networkTime
        return combine(tripRepository.getUnexpiredTrips(now), tripRepository.getExpiredTrips(now)) { unexpired, expired ->
            (unexpired + expired).firstOrNull { it.databaseId == tripDatabaseId }
        }.map { trip -> trip?.let { toElements(it, now) } ?: emptyList() }
    }

    private suspend fun toElements(trip: Trip, now: Long): List<TripTicketListElement> {
        val tickets = ticketMetaRepository.getTicketsByIds(trip.tickets)
        val (valid, invalid) = tickets.partition { !it.isExpired(now) }
        val elements = mutableListOf<TripTicketListElement>()
        trip.name?.let { elements += TripTicketListElement.Title(it) }
        valid.forEach { elements += TripTicketListElement.Ticket(it) }
        if (invalid.isNotEmpty() || tickets.size < trip.tickets.size) {
            elements += TripTicketListElement.InvalidTitle(R.string.eos_ms_rentero_trip_invalid_tickets)
            invalid.forEach { elements += TripTicketListElement.Ticket(it) }
        }
        return elements
    }
}
