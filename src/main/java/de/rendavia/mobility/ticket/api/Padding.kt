package de.rendavia.mobility.ticket.api

/**
 * Space around a header column's content, in dp.
 */
data class Padding(
    val start: Int = 0,
    val top: Int = 0,
    val end: Int = 0,
    val bottom: Int = 0,
) {
    companion object {
        val NONE = Padding()
    }
}
