package de.rendavia.mobileservice.core.error

import kotlinx.serialization.Serializable

/**
 * Represents an optional action that can be associated with a RenteRo error message.
 *
 * @property label text describing the action.
 * @property type identifier describing the action type.
 * @property content additional data for the action.
 */
@Serializable
data class RenteRoExceptionAction(
    val label: String,
    val type: String,
    val content: RenteRoExceptionActionContent? = null
)
