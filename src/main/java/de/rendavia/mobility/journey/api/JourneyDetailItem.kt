/*
 * Detail payload whose fields all default to null, so none are required.
 */
package de.rendavia.mobility.journey.api

data class JourneyDetailItem(
    val deviceId: String? = null,
    val trips: List<Trip>? = null,
    val calculationType: CalculationType? = null
)
