/*
 * Models a header column as either a content element with padding or an empty spacer, each
 * carrying a row weight.
 */
package de.rendavia.mobility.ticket.api

sealed class TicketHeaderColumn {
    data class Element(
        val element: TicketHeaderElement,
        val rowWeight: Int = 1,
        val padding: Padding = Padding.NONE,
    ) : TicketHeaderColumn() {
        init {
            // Zero passes; negatives throw IllegalArgumentException.
            require(rowWeight >= 0) { "rowWeight must be >= 0" }
        }
    }

    data class Spacer(
        val rowWeight: Int = 1,
    ) : TicketHeaderColumn() {
        init {
            require(rowWeight >= 0) { "rowWeight must be >= 0" }
        }
    }
}
