/*
 * Serializable pair of strings; decoding needs both the key and value entries present.
 */
package de.rendavia.mobileservice.core.model

import kotlinx.serialization.Serializable

@Serializable
data class KeyValueParamDto(val key: String, val value: String)
