/*
 * Holds one product's data as an immutable value, including identifiers, display texts, an
 * optional sale window, a price with its currency, and flags for sale, login and ticket security.
 */
package de.rendavia.mticket.model.product

/**
 * As a data class, its equality, hashCode and copy use all twenty-three constructor properties, so
 * entries differ if any field differs.
 */
data class BaseProductEntity(

    val productIdentifier: String,
    val ticketName: String,
    val ticketMatchingName: String,
    val ticketDescription: String,
    val ticketDescriptionHtml: String?,
    val saleDateFrom: Long?,
    val saleDateTo: Long?,
    val anonymous: Boolean,
    val unsaleable: Boolean,
    val instantValidityHint: String?,
    val divergentPriceHint: String?,
    val purchasableViaTimetable: Boolean,
    val externalId: String?,
    val storableAsFavorite: Boolean,
    val processChangeRelation: String?,
    val needsAuthentication: Boolean,
    val semesterType: Int,
    val startingPrice: String?,
    val currency: String,
    val blocks: String,
    val nextAction: String,
    val ticketSecurityEnabled: Boolean,
    val ticketSecurityFallback: Boolean
)
