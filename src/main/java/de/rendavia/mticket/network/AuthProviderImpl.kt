package de.rendavia.mticket.network

import de.rendavia.mobileservice.core.AuthHeader
import de.rendavia.mobileservice.core.AuthProvider
import de.rendavia.mticket.session.LoggingLogoutCallback
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.session.MobileShopSession
import javax.inject.Inject

/**
 * Gives the mobile service client the headers of the session's auth type.
 */
class AuthProviderImpl @Inject constructor(
    private val session: MobileShopSession,
) : AuthProvider {

    override suspend fun getAuth(): List<AuthHeader> = when (session.getAuthType()) {
        MobileShopAuthType.TCONNECT -> session.getTConnectAccessToken()
            ?.let { listOf(AuthHeader("Authorization", "Bearer $it")) }
            ?: emptyList()

        MobileShopAuthType.AUTHORIZATION -> session.authorization.map {
            AuthHeader(it.header.httpHeaderName, it.header.httpHeaderValue)
        }

        MobileShopAuthType.ANONYMOUS -> listOf(AuthHeader("X-RenteRo-Anonymous", "1"))

        MobileShopAuthType.NONE -> emptyList()
    }

    /**
     * The server refused the session's credentials: the user is logged out.
     */
    override fun deleteAuth() {
        session.logout(true, LoggingLogoutCallback())
    }
}
