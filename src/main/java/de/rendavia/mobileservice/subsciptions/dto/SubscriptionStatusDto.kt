/*
 * Serializable record of a subscription's status: identifier, whether it can be terminated, and
 * display text.
 */
package de.rendavia.mobileservice.subsciptions.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionStatusDto(val identifier: String, val isTerminable: Boolean, val displayText: String)
