/*
 * Maps a vehicle type and line name to a TripColoringInfo.
 */
package de.rendavia.mobility.journey.api

interface LineInfoMapper {
    fun mapLineInfo(vehicleType: String, lineName: String): TripColoringInfo
}
