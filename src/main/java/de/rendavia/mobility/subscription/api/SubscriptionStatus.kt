/*
 * Models a subscription's status as a closed set of three states, so a `when` over it can be
 * exhaustive without an else branch.
 */
package de.rendavia.mobility.subscription.api

import java.time.OffsetDateTime

sealed class SubscriptionStatus {
    /**
     * Only the next invoice date may be null here; the cancellation deadline is always set.
     */
    data class Active(
        val nextInvoiceDate: OffsetDateTime?,
        val cancellationUntilDate: OffsetDateTime,
        val isCancellable: Boolean
    ) : SubscriptionStatus()

    /**
     * The cancellation end date is required, while the next invoice date may be null.
     */
    data class Cancelled(
        val nextInvoiceDate: OffsetDateTime?,
        val cancelledToDate: OffsetDateTime
    ) : SubscriptionStatus()

    data class Past(
        val cancelledAtDate: OffsetDateTime
    ) : SubscriptionStatus()
}
