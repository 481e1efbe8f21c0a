/*
 * One journey entry: id, start and end instants, stations, and an optimizePeriodStart date.
 */
package de.rendavia.mobility.journey.api

import java.time.Instant
import java.time.LocalDate

data class JourneyItem(
   val uuid: String,
   val start: Instant,
   val end: Instant,
   val startStation: String,
   val endStation: String,
   val optimizePeriodStart: LocalDate
)
