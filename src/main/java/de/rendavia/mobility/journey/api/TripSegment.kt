package de.rendavia.mobility.journey.api

import java.time.OffsetDateTime

/**
 * @property startId Location Id of the starting point.
 * @property startName Location name of the starting point.
 * @property startTime Time of departure in specified timezone.
 * @property endId Location Id of the end point.
 * @property endName Location name of the end point.
 * @property endTime Time of arrival in specified timezone.
 * @property startPosition Latitude and longitude of the starting point.
 * @property endPosition Latitude and longitude of the end point.
 */
data class TripSegment(
    val startId: String? = null,
    val startName: String? = null,
    val startTime: OffsetDateTime? = null,
    val endId: String? = null,
    val endName: String? = null,
    val endTime: OffsetDateTime? = null,
    val startPosition: Position? = null,
    val endPosition: Position? = null,
)
