package de.rendavia.mobility.ticket.ui.common

/**
 * Contains information about when the current [TicketState] is about to change.
 *
 * @param elapsedRealtimeStateStart The *elapsed realtime* in millis when the current [TicketState]
 * is about to change to [TicketState.VALID] or [TicketState.WARN]
 * @param elapsedRealtimeStateEnd The *elapsed realtime* in millis when the [TicketState]
 * is about to change
 */
internal data class StateInfo(
    val elapsedRealtimeStateStart: Long,
    val elapsedRealtimeStateEnd: Long,
)
