package de.rendavia.mobileservice.core.error

/**
 * A non-2xx answer of the mobile service with the server's message, the request path and the
 * HTTP status.
 */
class RenteRoException(
    val exceptionMessage: RenteRoExceptionMessage,
    val path: String,
    val statusCode: Int,
    cause: Throwable,
) : Exception(exceptionMessage.message, cause)
