package de.rendavia.mobileservice.tconnect.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Login result of a T-Connect authorization: the access token and the customer's name and e-mail.
 */
@Serializable
data class TConnectAuthorizeResponseDto(
    @SerialName("access_token") val accessToken: String? = null,
    val email: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("personal_data_missing") val isPersonalDataMissing: Boolean = false,
)
