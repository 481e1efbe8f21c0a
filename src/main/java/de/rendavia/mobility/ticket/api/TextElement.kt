/*
 * Header element whose text is a CharSequence, so it can carry styled spans, plus its text
 * properties.
 */
package de.rendavia.mobility.ticket.api

data class TextElement(
    val text: CharSequence,
    val textProperties: TextProperties
) : TicketHeaderElement
