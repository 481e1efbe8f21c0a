package de.rendavia.mobility.ticket.api

import kotlin.time.Duration

/**
 * How a header text is drawn. Colours are ARGB values, the size is in sp.
 */
data class TextProperties(
    val color: Long,
    val size: Int,
    val bold: Boolean,
    val italic: Boolean,
    val alignment: Alignment,
    val fading: Fading,
    val border: Border,
) {
    enum class Alignment { LEFT, CENTER, RIGHT }

    sealed class Fading {
        /** The text fades in and out, each way taking [duration]. */
        data class On(val duration: Duration) : Fading()

        data object Off : Fading()
    }

    sealed class Border {
        data class Spec(val width: Int, val color: Long) : Border()

        data object None : Border()
    }
}
