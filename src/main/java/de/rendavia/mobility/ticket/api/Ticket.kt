package de.rendavia.mobility.ticket.api

import androidx.annotation.DrawableRes
import java.time.Duration
import java.time.Instant

/**
 * The mobile ticket.
 *
 * @property ticketId a unique id of the ticket
 * @property orderId the order id
 * @property logoLeft left logo image or null
 * @property logoRight right logo image or null
 * @property title the ticket title
 * @property providerName the ticket provider's name
 * @property details details concerning the ticket, e.g. travellers
 * @property ticketHolder the ticket holder's name
 * @property conditionInfo a disclaimer text containing details on conditions of the ticket
 * @property validityStart the ticket validity start instant
 * @property validityEnd the ticket validity end instant
 * @property validityShortInfo short information about the ticket's validity
 * @property timeOfPurchase date and time of purchase or null
 * @property holdOffDuration the duration when to show the ticket before its start
 * @property priceText the price displayed in the ticket
 * @property securityProviderKey defines which [TicketSecurityProvider] should be used to get
 *     security related data such as an image
 * @property aztecCode the aztec code to display in the ticket
 * @property bandedRowText optional text that will be displayed in a banded row
 * @property inspection optional inspection information
 * @property securityImage optional security image
 * @property animatedLogo optional animated logo
 * @property topBar optional top bar elements
 * @property isBarcodeVisibilityTimed if set to true, code visibility is limited to a certain time
 *     interval
 */
public data class Ticket(
    val ticketId: String,
    val orderId: String?,
    @DrawableRes val logoLeft: Int?,
    @DrawableRes val logoRight: Int?,
    val title: String,
    val providerName: String?,
    val details: CharSequence?,
    val ticketHolder: String?,
    val conditionInfo: String?,
    val validityStart: Instant,
    val validityEnd: Instant,
    val validityShortInfo: String?,
    val timeOfPurchase: Instant?,
    val holdOffDuration: Duration,
    val priceText: CharSequence?,
    val securityProviderKey: TicketSecurityProviderKey,
    val aztecCode: AztecCode,
    val bandedRowText: CharSequence? = null,
    val inspection: InspectionData? = null,
    val securityImage: SecurityImage? = null,
    @DrawableRes val animatedLogo: Int? = null,
    val topBar: TopBarConfig? = null,
    val isBarcodeVisibilityTimed: Boolean = false,
) : DisplayTicket
