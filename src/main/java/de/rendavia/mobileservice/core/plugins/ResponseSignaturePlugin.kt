/*
 * Checks the HMAC signature of successful POST responses in a Ktor client plugin. After the
 * request is sent, the whole response body is read and an expected signature is computed from it
 * and from two response headers. That value is compared with the X-Api-Signature header. A missing
 * or differing header throws ResponseSignatureException. Otherwise the call is rebuilt around the
 * buffered bytes, so callers can still read the body.
 */
package de.rendavia.mobileservice.core.plugins

import de.rendavia.mobileservice.core.HashUtils
import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.observer.wrapWithContent
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.utils.io.ByteReadChannel

internal class ResponseSignaturePlugin(private val apiKey: String) {

    val plugin = createClientPlugin("ResponseSignaturePlugin") {
        on(Send) { request ->
            val originalCall = proceed(request)
            // Non-POST requests and POST responses outside 200..299 (for example 404 or 500) are
            // returned unchanged, and their bodies are not read.
            if (shouldValidate(originalCall).not()) {
                return@on originalCall
            }

            // The body is consumed for validation, so the call is re-wrapped with the read bytes
            val responseBody = originalCall.response.readBytes()
            validateSignature(apiKey, responseBody, originalCall.response)
            originalCall.wrapWithContent(ByteReadChannel(responseBody))
        }
    }

    private fun shouldValidate(originalCall: HttpClientCall) =
        originalCall.request.method == HttpMethod.Post &&
                originalCall.response.status.value in 200..299

    private fun validateSignature(apiKey: String, body: ByteArray, response: HttpResponse) {
        val signature = response.headers["X-Api-Signature"]
            ?: throw ResponseSignatureException(
                "Response signature is missing.",
            )
        val expectedSignature = calculateSignatureForResponse(apiKey, body, response)

        // The check is an exact string match, so the header must use the same hash text format
        // that HashUtils produces.
        if (signature != expectedSignature) {
            throw ResponseSignatureException(
                "Response signature is invalid: $signature.",
            )
        }
    }

    /**
     * The inner HMAC-SHA512 of the body is joined with "|" to the X-Eos-Date header and the
     * Content-Type header, and that string is HMACed again with the same key. A missing date adds
     * an empty field, and a missing content type falls back to application/json.
     */
    private fun calculateSignatureForResponse(
        apiKey: String,
        body: ByteArray,
        response: HttpResponse,
    ): String =
        HashUtils.getHmacSha512(
            HashUtils.getHmacSha512(body, apiKey)
                .plus("|")
                .plus(response.headers["X-Eos-Date"].orEmpty())
                .plus("|")
                .plus(response.headers[HttpHeaders.ContentType] ?: "application/json"),
            apiKey,
        )

}
