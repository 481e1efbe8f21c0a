/*
 * Describes one ticket with its price and validity; travelClass falls back to 0 when not given.
 */
package de.rendavia.mobility.billing.api

data class Ticket(
    val id: String,
    val price: Price,
    val ticketCategory: String,
    val ticketDescription: String,
    val travelClass: Int = 0,
    val medium: String,
    val validity: Validity,
    val tariffInformation: String,
)
