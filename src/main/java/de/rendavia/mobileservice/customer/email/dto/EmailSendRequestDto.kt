/*
 * Serializable JSON body carrying the username for the resend-email request.
 */
package de.rendavia.mobileservice.customer.email.dto

import kotlinx.serialization.Serializable

@Serializable
public data class EmailSendRequestDto(
    public val username: String
)
