package de.rendavia.mobility.ticket.api

/**
 * A definition of how the background behind an element should look like
 *
 * @param color The background color as a standard encoded color for now
 */
data class ColorElement(val color: Long) : TicketHeaderElement, TicketHeaderBackground
