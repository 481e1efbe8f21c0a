/*
 * Watches Ktor client responses and calls deleteAuth on the provider when a 401 arrives. This
 * happens only if the request carried the provider's current header names and did not opt out
 * through the AutoLogoutAttributeKey attribute. Any other status, or a failed check, returns early
 * and leaves auth untouched.
 */
package de.rendavia.mobileservice.core.plugins

import de.rendavia.mobileservice.core.AuthProvider
import de.rendavia.mobileservice.core.AutoLogoutAttributeKey

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequest
import io.ktor.client.statement.request
import io.ktor.http.HttpStatusCode

/**
 * Ktor Plugin which automatically logs out if a 401 response is received.
 * Annotate a request with AutoLogoutAttributeKey to disable for a specific request.
 */
internal class AutoLogoutPlugin(
    private val authProvider: AuthProvider
) {
    val plugin: ClientPlugin<Unit> = createClientPlugin("AutoLogoutPlugin") {
        onResponse { response ->
            if (response.status != HttpStatusCode.Unauthorized) {
                return@onResponse
            }
            val request = response.request
            // getAuth is read again at response time, so a 401 for a request sent without those
            // header names does not log out.
            if (!hasAuthHeaders(request)) {
                return@onResponse
            }

            if (!shouldAutoLogout(request)) {
                return@onResponse
            }

            authProvider.deleteAuth()
        }
    }

    private fun shouldAutoLogout(request: HttpRequest): Boolean {
        // A missing attribute defaults to true, so auto logout stays on unless a request sets it
        // to false.
        return request.attributes.getOrNull(AutoLogoutAttributeKey) ?: true
    }

    private suspend fun hasAuthHeaders(request: HttpRequest): Boolean {
        val auth = authProvider.getAuth()
        // Only header names are checked, not values, and an empty auth list makes all() return
        // true.
        return auth.all { header ->
            request.headers.contains(header.key)
        }
    }
}
