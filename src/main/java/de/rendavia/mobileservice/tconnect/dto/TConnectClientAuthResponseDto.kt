/*
 * Response body whose JSON access_token field is read into accessToken when deserialized.
 */
package de.rendavia.mobileservice.tconnect.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TConnectClientAuthResponseDto(
    @SerialName("access_token")
    val accessToken: String,
)
