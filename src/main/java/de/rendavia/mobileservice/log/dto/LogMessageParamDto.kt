/*
 * Pairs a string key with a string value, serializable through kotlinx.serialization.
 */
package de.rendavia.mobileservice.log.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogMessageParamDto(val key: String, val value: String)
