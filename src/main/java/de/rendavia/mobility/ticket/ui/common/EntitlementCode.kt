/*
 * Models the entitlement code slot: absent, a countdown ending at an instant, or a bitmap result.
 */
package de.rendavia.mobility.ticket.ui.common

import android.graphics.Bitmap
import java.time.Instant
import kotlin.time.Duration

internal sealed class EntitlementCode {
    data object None : EntitlementCode()
    data class Countdown(
        val countDownEnd: Instant,
        val countDownDuration: Duration,
    ) : EntitlementCode()

    /**
     * Both fields are nullable, so the type does not force exactly one of bitmap and throwable.
     */
    data class Actual(
        val bitmap: Bitmap?,
        val throwable: Throwable?,
    ) : EntitlementCode()
}
