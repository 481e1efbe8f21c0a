/*
 * Serializable sealed root; subclasses are told apart by their serial names.
 */
package de.rendavia.mobileservice.cartPrice.dto

import kotlinx.serialization.Serializable

@Serializable
sealed class CorrectionDto
