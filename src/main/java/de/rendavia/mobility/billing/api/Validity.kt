/*
 * Describes a ticket's validity window and tariff scope; from and until are plain strings.
 */
package de.rendavia.mobility.billing.api

data class Validity(
    val isDayTicket: Boolean,
    val tariffOwnerId: String,
    val from: String,
    val until: String,
    val isValidInWholeTariffRegion: Boolean,
)
