package de.rendavia.mobileservice.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** [hintText] maps `hint_text` (underscore), not camelCase `hintText`. */
@Serializable
data class LayoutBlockDto(
    val headline: String? = null,
    @SerialName("hint_text") val hintText: String? = null,
    val fields: List<FieldDto>? = null,
)
