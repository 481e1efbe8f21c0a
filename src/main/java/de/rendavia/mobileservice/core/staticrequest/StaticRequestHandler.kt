/*
 * Fetches a static resource with an HTTP GET, reads the body as raw bytes, decrypts them with an
 * AES key derived from the configured apiKey, gunzips the result into a JSON string and decodes it
 * with the caller's serializer. The configuration and client providers are invoked anew on every
 * call, and the request path combines the current language with networkConfig.getPathHash(route).
 */
package de.rendavia.mobileservice.core.staticrequest

import de.rendavia.mobileservice.component.LanguageProvider
import de.rendavia.mobileservice.component.NetworkConfiguration
import de.rendavia.mobileservice.core.CryptoUtils
import de.rendavia.mobileservice.core.MobileServiceResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.call.body
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal class StaticRequestHandler(
    private val configurationProvider: () -> NetworkConfiguration,
    private val clientProvider: () -> HttpClient,
    private val languageProvider: LanguageProvider,
    private val json: Json,
) {
    suspend fun <T> getStatic(
        route: String,
        htaccess: String?,
        serializer: KSerializer<T>,
    ) = run {
        val networkConfig = configurationProvider()
        val client: HttpClient = clientProvider()

        val res = client.prepareRequest {
            url {
                path(
                    "/uploads/mobile",
                    languageProvider.get(),
                    networkConfig.getPathHash(route),
                )
            }
            // The Authorization header is only added when htaccess is non-null, and the value is
            // sent as given after "Basic ", with no encoding applied here.
            htaccess?.also { auth ->
                header(HttpHeaders.Authorization, "Basic $auth")
            }
            method = HttpMethod.Get
        }.execute()

        // The body is read as bytes because the payload is encrypted and compressed, not JSON.
        val bytes = res.call.body<ByteArray>()

        // Decrypt and gunzip the response
        // decrypted is gzip compressed
        val decrypted =
            CryptoUtils.decrypt(
                bytes,
                CryptoUtils.getAESKey(networkConfig.apiKey),
            )

        // unzipped is plain Json String
        val jsonStr = CryptoUtils.gunzip(decrypted)

        // Errors from decrypt, gunzip or decodeFromString are not caught here, so they propagate
        // out of getStatic.
        MobileServiceResponse.ResponseResult(
            json.decodeFromString<T>(deserializer = serializer, string = jsonStr),
            res.status.value,
        )
    }
}
