/*
 * Serializable credentials, realm and host for one storage entry.
 */
package de.rendavia.mobileservice.manifest.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The port map is read from the JSON key protocol_port and stays null when that key is absent.
 */
@Serializable
data class HtaccessStorageEntryDto(
    val username: String,
    val password: String,
    val realm: String,
    val host: String,
    @SerialName("protocol_port") val protocolPortMap: Map<String, Int>? = null
)
