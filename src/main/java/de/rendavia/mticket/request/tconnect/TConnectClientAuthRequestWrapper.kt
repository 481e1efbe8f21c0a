/*
 * Runs the create-access-token request for one client id on the io dispatcher of coDispatchers. It
 * then passes the token, or any failure, to the callback on the main dispatcher.
 */
package de.rendavia.mticket.request.tconnect

import de.rendavia.mobileservice.tconnect.TConnectRequestHandler
import de.rendavia.mobileservice.tconnect.dto.TConnectClientAuthRequestDto
import de.rendavia.mticket.RenteroLibraryAccessTokenCallback
import de.rendavia.mticket.utils.CoDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the shop's server for an access token of another client (connect/create_access_token)
 * for the logged-in customer; the answer arrives on the main thread.
 */
class TConnectClientAuthRequestWrapper(
    private val tConnectRequestHandler: TConnectRequestHandler,
    private val coDispatchers: CoDispatchers,
    private val scope: CoroutineScope,
) {
    fun requestAccessToken(clientId: String, callback: RenteroLibraryAccessTokenCallback) {
        scope.launch(coDispatchers.io) {
            // A non-200 status makes check throw IllegalStateException with the status in its
            // message; that, like any exception from the request, becomes the failure given to
            // onError.
            val result = runCatching {
                val response = tConnectRequestHandler.createAccessToken(TConnectClientAuthRequestDto(clientId))
                check(response.statusCode == HTTP_OK) { "access token: HTTP ${response.statusCode}" }
                // Only the access token of the result reaches the callback.
                response.result.accessToken
            }
            withContext(coDispatchers.main) {
                result.onSuccess(callback::onAccessToken).onFailure(callback::onError)
            }
        }
    }

    private companion object {
        const val HTTP_OK = 200
    }
}
