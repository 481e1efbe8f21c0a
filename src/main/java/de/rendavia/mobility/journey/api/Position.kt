package de.rendavia.mobility.journey.api

/**
 * A point given by latitude and longitude in degrees.
 */
data class Position(val latitude: Double, val longitude: Double)
