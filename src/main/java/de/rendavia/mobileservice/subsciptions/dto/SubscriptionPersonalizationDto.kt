/*
 * Serializable first and last name, both required non-null strings.
 */
package de.rendavia.mobileservice.subsciptions.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionPersonalizationDto(
    val firstName: String,
    val lastName: String,
)
