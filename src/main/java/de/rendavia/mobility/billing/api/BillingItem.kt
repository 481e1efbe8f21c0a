/*
 * One billing period from startDate to endDate, with its optimized price and tickets, and optional
 * unoptimized price, journeys, payment method, info texts and traveller id.
 */
package de.rendavia.mobility.billing.api

import de.rendavia.mobility.journey.api.JourneyItem
import java.time.LocalDate

data class BillingItem(
    val startDate: LocalDate,
    val endDate: LocalDate,
    val optimizedPrice: Price,
    val unoptimizedPrice: Price? = null,
    val tickets: List<Ticket>,
    val journeys: List<JourneyItem>? = null,
    val paymentMethod: PaymentMethod? = null,
    val infoTexts: List<InfoText>? = null,
    val travellerUid: String? = null,
    val isPaymentMethodChangeable: Boolean = false,
)
