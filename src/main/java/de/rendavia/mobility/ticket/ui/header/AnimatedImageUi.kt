/*
 * Holds one animated header image, its animation type and Compose repeat mode, so it can stand
 * wherever a HeaderElement is expected.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

import de.rendavia.mobility.ticket.api.AnimatedImageElement
import de.rendavia.mobility.ticket.api.ImageData

/**
 * Row weight defaults to 1 and padding to zero.
 */
data class AnimatedImageUi(
    val image: ImageData,
    val animationType: AnimatedImageElement.AnimationType,
    val repeatMode: RepeatMode,
    override val rowWeight: Int = 1,
    override val padding: PaddingValues = PaddingValues(0.dp, 0.dp)
) : HeaderElement
