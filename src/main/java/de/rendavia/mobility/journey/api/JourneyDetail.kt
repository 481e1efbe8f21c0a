/*
 * Pairs a detail item with a flag for showing trip details.
 */
package de.rendavia.mobility.journey.api

data class JourneyDetail(
    val journeyDetailItem: JourneyDetailItem,
    val showTripsDetail: Boolean
)
