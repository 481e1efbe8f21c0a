package de.rendavia.mobileservice.core.error

import kotlinx.serialization.Serializable

/**
 * Additional data for a specific action.
 *
 * @property identifier identifier of the action content.
 */
@Serializable
data class RenteRoExceptionActionContent(
    val identifier: String
)
