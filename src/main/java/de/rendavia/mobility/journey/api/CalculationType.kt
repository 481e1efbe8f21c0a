/*
 * Lists the two calculation modes a JourneyDetailItem can carry.
 */
package de.rendavia.mobility.journey.api

enum class CalculationType {
    XIXO,
    BESTPRICE
}
