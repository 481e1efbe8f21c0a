package de.rendavia.mobility.ticket.api

/**
 * An image that moves with the tilt of the device.
 */
data class AccelerometerImageElement(val image: ImageData) : TicketHeaderElement
