/*
 * Serializable action entry with a type, a title and a link that may be null.
 */
package de.rendavia.mobileservice.messages.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageActionDto(
    val type: String,
    val title: String,
    val link: String?
)
