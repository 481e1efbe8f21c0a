package de.rendavia.mobileservice.core.error

import kotlinx.serialization.Serializable

/**
 * Represents a structured RenteRo error message.
 *
 * @property message description of the error.
 * @property actions list of actions associated with the error, empty by default.
 */
@Serializable
data class RenteRoExceptionMessage(
    val message: String,
    val actions: List<RenteRoExceptionAction> = emptyList()
)
