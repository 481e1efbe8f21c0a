/*
 * Signs each outgoing request in a Ktor client plugin just before it is sent. The signed string is
 * pipe-separated: an HMAC of the text body, the host, the port, the path with query, and several
 * headers. That string is HMACed with apiKey and set as the X-Api-Signature header. Any header
 * that is part of the signature must already be on the builder when Send runs, or its field is
 * signed as empty. The plugin also rewrites the builder's path to start with "/".
 */
package de.rendavia.mobileservice.core.plugins

import de.rendavia.mobileservice.core.HashUtils
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.ParametersBuilder
import io.ktor.http.content.TextContent
import io.ktor.http.encodedPath

internal class SignaturePlugin(private val apiKey: String) {

    val plugin = createClientPlugin("SignaturePlugin") {
        on(Send) { request ->
            request.header(
                key = "X-Api-Signature",
                value = calculateSignatureForRequest(
                    request,
                    apiKey,
                ),
            )
            proceed(request)
        }
    }

    private fun calculateSignatureForRequest(
        requestBuilder: HttpRequestBuilder,
        apiKey: String,
    ): String {
        // Only TextContent bodies count toward the signature. Any other body type is signed as the
        // HMAC of an empty string.
        val bodyText = requestBuilder.body.let {
            if (it is TextContent) {
                it.text
            } else {
                ""
            }
        }
        val signatureHeader = StringBuilder()
            .append(HashUtils.getHmacSha512(bodyText, apiKey))
            .append("|")
            .append(requestBuilder.url.host)
            .append("|")
            .append(getPort(requestBuilder))
            .append("|")

        // The path is normalized in place, so the URL that is sent matches the signed one. For
        // example, "api/v1" becomes "/api/v1".
        if (!requestBuilder.url.encodedPath.startsWith("/")) {
            requestBuilder.url.encodedPath = "/" + requestBuilder.url.encodedPath
        }
        // With query parameters, path /items and a=1, b=2 give "/items?a=1&b=2". Without
        // parameters, only the path is used.
        if (requestBuilder.url.parameters.entries().isNotEmpty()) {
            signatureHeader.append(
                requestBuilder.url.encodedPath + "?" + requestBuilder.url.parameters.toSignatureString(),
            )
        } else {
            signatureHeader.append(requestBuilder.url.encodedPath)
        }

        // Absent headers still keep their separators, so each field stays in a fixed position. The
        // content type is taken only from a TextContent body, not from the headers.
        signatureHeader.append("|")
            .append(requestBuilder.headers["X-Eos-Date"].orEmpty())
            .append("|")
            .append(
                (requestBuilder.body as? TextContent)?.contentType?.toString().orEmpty(),
            )
            .append("|")
            .append(requestBuilder.headers["Authorization"].orEmpty())
            .append("|")
            .append(requestBuilder.headers["X-RenteRo-Anonymous"].orEmpty())
            .append("|")
            .append(requestBuilder.headers["X-EOS-SSO"].orEmpty())
            .append("|")
            .append(requestBuilder.headers["User-Agent"].orEmpty())

        return HashUtils.getHmacSha512(signatureHeader.toString(), apiKey)
    }

    // Only the first value of each query parameter is signed
    private fun ParametersBuilder.toSignatureString(): String {
        val builder = StringBuilder()
        // Pairs are joined in the builder's entry order.
        val entries = entries().toList()
        entries.indices.forEach { index ->
            builder.append(entries[index].key)
            builder.append("=")
            // Each parameter must have at least one value here, or indexing [0] throws.
            builder.append(entries[index].value[0])
            if (index != entries.size - 1) {
                builder.append("&")
            }
        }

        return builder.toString()
    }

    /**
     * A port of 0 means no explicit port was set, so the protocol default is signed instead, for
     * example 443 for https.
     */
    private fun getPort(requestBuilder: HttpRequestBuilder) =
        requestBuilder.url.port.takeIf { port -> port != 0 } ?: requestBuilder.url.protocol.defaultPort


}
