package de.rendavia.mobileservice.core

import io.ktor.client.HttpClient

/**
 * Hands out the current HTTP client; the handlers read it on every request.
 */
interface ClientProvider {
    val client: HttpClient
}
