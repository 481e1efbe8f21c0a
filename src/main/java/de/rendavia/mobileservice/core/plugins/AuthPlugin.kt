/*
 * Adds headers to each outgoing request of a Ktor client, choosing per request from an AuthInfo
 * attribute. The choices are no headers, a single anonymous marker header, or every header the
 * AuthProvider returns.
 */
package de.rendavia.mobileservice.core.plugins

import de.rendavia.mobileservice.core.AuthInfo
import de.rendavia.mobileservice.core.AuthProvider
import de.rendavia.mobileservice.core.AuthInfoAttributeKey

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.header

/**
 * Ktor plugin which handles Auth headers.
 * You can annotate requests with the AuthInfoAttributeKey to set options.
 */
internal class AuthPlugin(
    private val authProvider: AuthProvider
) {
    val plugin: ClientPlugin<Unit> = createClientPlugin("AuthPlugin") {
        onRequest { request, _ ->
            val authInfo = request.attributes.getOrNull(AuthInfoAttributeKey)
            // A request without the attribute yields null and falls to the else branch, so
            // unannotated requests get the provider's headers. Any other AuthInfo value does too.
            when (authInfo) {
                AuthInfo.NoAuth -> {
                    // do nothing
                }

                AuthInfo.UseAnonymousHeader -> {
                    // Only this header is set, and the provider's auth headers are not added to
                    // anonymous requests.
                    request.header("X-RenteRo-Anonymous", "1")
                }

                else -> {
                    // default handling, including nulls
                    authProvider.getAuth().forEach { header ->
                        request.header(header.key, header.value)
                    }
                }
            }

        }
    }
}
