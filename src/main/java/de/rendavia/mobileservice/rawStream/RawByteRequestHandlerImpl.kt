/*
 * Downloads whatever a URL returns as raw bytes through the shared client, together with the HTTP
 * status.
 */
package de.rendavia.mobileservice.rawStream

import de.rendavia.mobileservice.core.ClientProvider
import de.rendavia.mobileservice.core.MobileServiceResponse
import io.ktor.client.call.body
import io.ktor.client.request.get

internal class RawByteRequestHandlerImpl(
    private val client: ClientProvider,
) : RawByteRequestHandler {

    override suspend fun getBytes(url: String): MobileServiceResponse.ResponseResult<ByteArray> {
        // A plain GET on the given string rather than a typed resource, so the URL is used exactly
        // as passed.
        val response = client.client.get(url)
        return MobileServiceResponse.ResponseResult(response.body<ByteArray>(), response.status.value)
    }
}
