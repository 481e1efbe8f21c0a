/*
 * Builds and holds a Ktor HttpClient on the OkHttp engine and exposes it through
 * ClientProvider.client. The constructor calls recreate, and each later recreate call swaps in a
 * freshly built client and configuration. Callers that read client afterwards get the new
 * instance, while a client they already hold keeps the old settings. Every request defaults to
 * HTTPS on the configured host and port, with JSON content negotiation, device, language and date
 * headers, and the auth, logout and signature plugins. Non-2xx responses are turned into
 * RenteRoException carrying the decoded error body, request path and status code.
 */
package de.rendavia.mobileservice.core

import de.rendavia.mobileservice.component.InstantProvider
import de.rendavia.mobileservice.component.LanguageProvider
import de.rendavia.mobileservice.component.NetworkConfiguration
import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mobileservice.core.error.RenteRoExceptionMessage
import de.rendavia.mobileservice.core.plugins.AuthPlugin
import de.rendavia.mobileservice.core.plugins.AutoLogoutPlugin
import de.rendavia.mobileservice.core.plugins.ResponseSignaturePlugin
import de.rendavia.mobileservice.core.plugins.SignaturePlugin

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

class MobileServiceKtorClient(
    configuration: NetworkConfiguration,
    private val instantProvider: InstantProvider,
    private val languageProvider: LanguageProvider,
    private val authProvider: AuthProvider,
    private val json: Json,
) : ClientProvider {

    /**
     * Always assigned by the init block before client can be read, so the lateinit access cannot
     * fail after construction.
     */
    private lateinit var httpClient: HttpClient
    /**
     * Readable from outside but changed only by recreate, so it always matches the settings the
     * current client was built with.
     */
    var configuration = configuration
        private set
    private val dateTimeFormatter = DateTimeFormatter.RFC_1123_DATE_TIME

    /**
     * Reads the field on each access, so it returns whichever client the latest recreate built.
     */
    override val client: HttpClient
        get() = httpClient

    companion object {

        const val X_EOS_DATE_KEY = "X-Eos-Date"

        const val X_API_SIGNATURE = "X-Api-Signature"

        const val X_RENTERO_ANONYMOUS = "X-RenteRo-Anonymous"

        const val CONTENT_TYPE_DEFAULT = "application/json"
    }

    init {
        recreate(configuration)
    }

    /**
     * Assigns configuration before building, so the field and the new client describe the same
     * settings.
     */
    fun recreate(config: NetworkConfiguration) {
        configuration = config
        httpClient = HttpClient(OkHttp) {
            install(Resources)
            install(ContentNegotiation) {
                json(json)
            }
            engine {
                config {
                    // OkHttp fails a call if no data arrives for 20 seconds while reading the
                    // response.
                    readTimeout(20, TimeUnit.SECONDS)
                }
            }
            // Makes non-2xx responses throw ResponseException so the validator below can turn them
            // into RenteRoException.
            expectSuccess = true
            HttpResponseValidator {
                // Causes other than ResponseException are not handled here, so Ktor rethrows them
                // unchanged.
                handleResponseExceptionWithRequest { cause, request ->
                    if (cause is ResponseException) {
                        val response = cause.response
                        // read the error body; if that fails, rethrow the original exception
                        val mex = try {
                            // Decodes the error body with the same JSON content negotiation that
                            // is installed above.
                            response.call.body<RenteRoExceptionMessage>()
                        } catch (bodyError: Throwable) {
                            // A body that cannot be decoded is attached as a suppressed exception,
                            // so the caller still sees the original status error.
                            cause.addSuppressed(bodyError)
                            throw cause
                        }
                        // Passes on the encoded path without host or query, and the numeric
                        // status, for example 404.
                        throw RenteRoException(
                            mex,
                            request.url.encodedPath,
                            response.status.value,
                            cause,
                        )
                    }
                }
            }
            // Ktor runs this block for each request, so the language and date values are read at
            // call time rather than when the client is built.
            install(DefaultRequest) {
                url {
                    protocol = URLProtocol.HTTPS
                    host = config.host
                    port = config.port
                }
                userAgent(config.userAgentConfiguration.asHeaderValue())
                header("Device-Identifier", config.deviceIdentifier)
                header(HttpHeaders.AcceptLanguage, languageProvider.get())
                header(
                    X_EOS_DATE_KEY,
                    dateTimeFormatter.format(instantProvider.get().atOffset(java.time.ZoneOffset.UTC)),
                )
            }
            install(AuthPlugin(authProvider).plugin)
            install(AutoLogoutPlugin(authProvider).plugin)
            // Both signature plugins are built with the same config.apiKey.
            install(SignaturePlugin(config.apiKey).plugin)
            install(ResponseSignaturePlugin(config.apiKey).plugin)
        }
    }
}
