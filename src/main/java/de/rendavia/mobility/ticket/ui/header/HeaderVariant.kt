/*
 * Closed set of header layouts, so an exhaustive `when` over HeaderVariant must handle every case.
 */
package de.rendavia.mobility.ticket.ui.header

sealed class HeaderVariant {
    /**
     * Each of the four slots and the background can be null independently.
     */
    data class One(
        val left: HeaderElement?,
        val top: HeaderElement?,
        val right: HeaderElement?,
        val bottom: HeaderElement?,
        val background: HeaderBackgroundElement?,
    ) : HeaderVariant()
    /**
     * Only this variant defaults its background to null.
     */
    data class Two(
        val rows: List<HeaderRow>,
        val background: HeaderBackgroundElement? = null,
    ) : HeaderVariant()

    /**
     * Native cases carry no HeaderElement, only a single plain value or nothing.
     */
    sealed class Native : HeaderVariant() {
        data object None : Native()
        data class TimerSeconds(val seconds: Int) : Native()
        data class WalkingDot(val referenceTime: Long) : Native()
    }
}
