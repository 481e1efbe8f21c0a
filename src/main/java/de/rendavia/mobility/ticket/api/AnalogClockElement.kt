package de.rendavia.mobility.ticket.api

/**
 * An analog clock showing the trusted time; [color] (ARGB) draws its hands and ticks.
 */
data class AnalogClockElement(val color: Long) : TicketHeaderElement
