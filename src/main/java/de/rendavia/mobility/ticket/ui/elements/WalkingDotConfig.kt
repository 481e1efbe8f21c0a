package de.rendavia.mobility.ticket.ui.elements

import androidx.annotation.ColorInt

/**
 * The reference uses elapsed realtime, so changes to the wall clock do not shift it.
 */
data class WalkingDotConfig(
    val numberOfVisibleDots: Int,
    val numberOfHiddenDots: Int,
    /**
     * Reference time in milliseconds. Must be set based on [android.os.SystemClock.elapsedRealtime].
     */
    val referenceElapsedRealtime: Long,
    val stepIntervalMillis: Long,
    val fadeMillis: Long,
    val spaceFactor: Float,
    @ColorInt val normalColor: Int,
    @ColorInt val highlightColor: Int,
)
