/*
 * Route names for the journey list and journey detail destinations.
 */
package de.rendavia.mobility.journey.api

object JourneyRoute {
    const val journeyList = "fragment_journey_list"
    const val journeyDetail = "fragment_journey_detail"
}
