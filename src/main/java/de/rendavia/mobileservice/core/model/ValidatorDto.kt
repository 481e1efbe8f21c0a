/*
 * Holds one validation rule decoded with kotlinx.serialization; only type and message must be
 * present.
 */
package de.rendavia.mobileservice.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to null, or 0 for the four integer bounds, whose snake_case keys map to
 * camelCase properties.
 */
@Serializable
data class ValidatorDto(
    val type: String,
    val format: String? = null,
    val pattern: String? = null,
    val field: String? = null,
    val default: String? = null,
    val message: String,
    val max: String? = null,
    val min: String? = null,
    @SerialName("max_length") val maxLength: Int = 0,
    @SerialName("min_length") val minLength: Int = 0,
    @SerialName("max_relative") val maxRelative: Int = 0,
    @SerialName("min_relative") val minRelative: Int = 0,
)
