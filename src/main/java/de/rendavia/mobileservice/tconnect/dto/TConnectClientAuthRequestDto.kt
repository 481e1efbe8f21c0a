/*
 * Request body that carries the client id as the JSON field client_id.
 */
package de.rendavia.mobileservice.tconnect.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TConnectClientAuthRequestDto(
    @SerialName("client_id")
    val clientId: String,
)
