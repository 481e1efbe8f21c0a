package de.rendavia.mobility.ticket.api

/**
 * An image that moves constantly, so a screenshot of the ticket can be told from the live ticket.
 */
data class AnimatedImageElement(
    val image: ImageData,
    val animationType: AnimationType,
    val repeatMode: RepeatMode,
    val switched: Boolean,
) : TicketHeaderElement {
    enum class AnimationType { CIRCULAR, LINEAR }

    enum class RepeatMode { RESTART, REVERSE }
}
