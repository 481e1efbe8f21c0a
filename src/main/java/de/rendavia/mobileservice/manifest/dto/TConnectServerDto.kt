/*
 * Holds one server entry decoded by kotlinx.serialization: authorization and completion URIs, the
 * request parameter names for code and errors, a label, optional logo and personal-data URIs, and
 * a PKCE flag.
 */
package de.rendavia.mobileservice.manifest.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys map through SerialName; fields with defaults may be absent, but
 * registrationDoneUri has no default, so default Json settings require its key, even when null.
 */
@Serializable
data class TConnectServerDto(
    val id: String,
    @SerialName("auth_uri") val authUri: String,
    @SerialName("done_uri") val doneUri: String,
    @SerialName("registration_done_uri") val registrationDoneUri: String?,
    @SerialName("request_code_parameter") val requestCodeParameter: String,
    @SerialName("request_error_parameter") val requestErrorParameter: String,
    @SerialName("request_error_description_parameter") val requestErrorParameterDescription: String,
    val label: String,
    @SerialName("logo_resource_identifier") val logoResourceIdentifier: String? = null,
    @SerialName("personal_data_uri") val personalDataUri: String? = null,
    @SerialName("personal_data_done_uri") val personalDataDoneUri: String? = null,
    @SerialName("personal_data_cancel_uri") val personalDataCancelUri: String? = null,
    @SerialName("has_pkce") val hasPKCE: Boolean = false,
)
