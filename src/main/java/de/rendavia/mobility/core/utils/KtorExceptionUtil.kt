/*
 * Builds and returns a Ktor exception without throwing it, chosen by status range: 3xx gives a
 * redirect exception, 4xx a client exception, 5xx a server exception, any other code a plain
 * ResponseException, and 2xx an IllegalStateException.
 */
package de.rendavia.mobility.core.utils

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.charsets.MalformedInputException

/**
 * Utility to convert a [HttpResponse] to an [Exception].
 * Exceptions for different Http status ranges will be returned.
 */
suspend fun HttpResponse.asException(): Exception = try {
    // The body is read before the type is chosen, so a MalformedInputException from decoding moves
    // to the catch branch, which keeps the same ranges but uses a placeholder message.
    val text = bodyAsText()
    when (status.value) {
        in 200..299 -> IllegalStateException("Response was successful but throwException was called.")
        in 300..399 -> RedirectResponseException(this, text)
        in 400..499 -> ClientRequestException(this, text)
        in 500..599 -> ServerResponseException(this, text)
        else -> ResponseException(this, text)
    }
} catch (e: MalformedInputException) {
    when (status.value) {
        in 200..299 -> IllegalStateException("Response was successful but throwException was called.")
        in 300..399 -> RedirectResponseException(this, "<body failed decoding>")
        in 400..499 -> ClientRequestException(this, "<body failed decoding>")
        in 500..599 -> ServerResponseException(this, "<body failed decoding>")
        else -> ResponseException(this, "<body failed decoding>")
    }
}
