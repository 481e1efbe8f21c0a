/*
 * Header element that holds exactly one image, given as a resource or as bytes.
 */
package de.rendavia.mobility.ticket.api

data class ImageElement(
    val image: ImageData
) : TicketHeaderElement
