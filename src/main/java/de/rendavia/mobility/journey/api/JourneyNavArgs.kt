/*
 * Holds the argument key used in the journey detail route pattern.
 */
package de.rendavia.mobility.journey.api

object JourneyNavArgs {
    const val journeyId = "journeyId"
}
