package de.rendavia.mobileservice.tconnect.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The authorization code a T-Connect server returned, for that server, with the PKCE verifier
 * when the server uses PKCE.
 */
@Serializable
data class TConnectAuthorizeRequestDto(
    @SerialName("server_id") val serverId: String,
    val code: String,
    @SerialName("code_verifier") val codeVerifier: String? = null,
)
