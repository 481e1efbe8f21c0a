package de.rendavia.mobileservice.core

/**
 * One header the [AuthProvider] adds to authenticated requests.
 */
data class AuthHeader(val key: String, val value: String)
