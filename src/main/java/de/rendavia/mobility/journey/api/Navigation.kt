/*
 * Builds the detail route pattern from the route and argument constants, giving
 * fragment_journey_detail/{journeyId}.
 */
package de.rendavia.mobility.journey.api

object Navigation {
    const val FROM_JOURNEY_LIST_TO_JOURNEY_DETAIL_ROUTE = "${JourneyRoute.journeyDetail}/{${JourneyNavArgs.journeyId}}"
}
