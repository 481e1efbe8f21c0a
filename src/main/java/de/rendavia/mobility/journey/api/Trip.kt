package de.rendavia.mobility.journey.api

/**
 *
 * @property lineName The line name of the most prominent leg.
 * @property direction The direction of the most prominent leg.
 * @property meansOfTransport The [MeansOfTransport] of the most prominent leg.
 */
data class Trip(
    val segments: List<TripSegment>? = null,
    val lineName: String? = null,
    val direction: String? = null,
    val meansOfTransport: String? = null
) {

}
