package de.rendavia.mobility.journey.api

/**
 * Trip information for coloring purpose.
 * @property colorAttr background-color attribute
 * @property onColorAttr the color that lies on top of the background-color
 * @property iconRes res id of drawable
 */
data class TripColoringInfo(
    val colorAttr: Int,
    val onColorAttr: Int,
    val iconRes: Int?
)
