/*
 * Holds one field as decoded from JSON by kotlinx.serialization.
 */
package de.rendavia.mobileservice.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without type, name, request_block and content; absent nullable fields become
 * null.
 */
@Serializable
data class FieldDto(
    val type: String,
    val label: String? = null,
    @SerialName("label_html") val labelHtml: String? = null,
    val description: String? = null,
    val name: String,
    @SerialName("request_block") val requestBlock: String,
    val role: String? = null,
    val content: ContentDto
)
