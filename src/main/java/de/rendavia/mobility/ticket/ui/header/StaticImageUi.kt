/*
 * A header element holding an image, plus a row weight that defaults to 1 and zero padding.
 */
package de.rendavia.mobility.ticket.ui.header

import androidx.compose.foundation.layout.PaddingValues
import de.rendavia.mobility.ticket.api.ImageData

data class StaticImageUi(
    val image: ImageData,
    override val rowWeight: Int = 1,
    override val padding: PaddingValues = PaddingValues(),
) : HeaderElement
