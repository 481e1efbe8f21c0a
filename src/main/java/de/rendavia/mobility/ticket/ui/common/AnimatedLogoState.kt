/*
 * Models the ticket logo as either absent or a drawable resource with a flag for running its
 * animation.
 */
package de.rendavia.mobility.ticket.ui.common

import androidx.annotation.DrawableRes

internal sealed class AnimatedLogoState {
    data object None : AnimatedLogoState()
    data class Logo(
        @DrawableRes val logo: Int,
        val runAnimation: Boolean,
    ) : AnimatedLogoState()
}
