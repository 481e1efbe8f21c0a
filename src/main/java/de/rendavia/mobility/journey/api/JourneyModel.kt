/*
 * Holds the loaded journeys plus a flag saying whether all have been loaded.
 */
package de.rendavia.mobility.journey.api

data class JourneyModel(
    val journeyList: List<JourneyItem>,
    val hasLoadedAll: Boolean,
)
