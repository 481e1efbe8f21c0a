/*
 * Models a ticket animation as a serializable sealed hierarchy, where the "circular" or "linear"
 * type tag selects the subclass and both inherit switched and speed.
 */
package de.rendavia.mobility.ticket.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class AnimationDto {

    var switched = false

    var speed: Int = 100

    @Serializable
    @SerialName("circular")
    class CircularAnimationDto : AnimationDto() {

        companion object
    }

    @Serializable
    @SerialName("linear")
    data class LinearAnimationDto(
        val direction: String, val mode: String = "repeat"
    ) : AnimationDto() {
        companion object
    }

    companion object
}
