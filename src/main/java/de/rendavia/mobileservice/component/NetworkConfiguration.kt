/*
 * Holds the endpoint, user agent, device identifier and API key for requests, and hashes a route
 * together with the client name and API version. The update methods return changed copies and
 * leave the receiver as it is, so callers must keep the returned instance.
 */
package de.rendavia.mobileservice.component

import de.rendavia.mobileservice.core.HashUtils

data class NetworkConfiguration(
    val host: String,
    val port: Int,
    val userAgentConfiguration: UserAgentConfiguration,
    val deviceIdentifier: String,
    val apiKey: String,
) {
    // API versions from 3023.1 on use SHA-512, older ones SHA-1
    internal fun getPathHash(route: String): String {
        val s = userAgentConfiguration.clientName + "|" + userAgentConfiguration.mobileServiceApiVersion + "|" + route
        val version: MobileServiceApiVersion =
            MobileServiceApiVersion.fromString(userAgentConfiguration.mobileServiceApiVersion)

        // The comparison uses the ordering of MobileServiceApiVersion. The result is lowercase
        // hex: 128 characters for SHA-512 or 40 for SHA-1.
        return if (version >= MobileServiceApiVersion(3023, 1)) {
            HashUtils.getSha512(s)
        } else {
            HashUtils.getSha1(s)
        }

    }
    fun updateHostAndPort(host: String, port: Int?): NetworkConfiguration {
        // A null port keeps the current port, so only the host changes.
        return copy(host = host, port = port ?: this.port)
    }

    fun updateUserAgentConfigurationAndApiKey(
        userAgentConfiguration: UserAgentConfiguration,
        apiKey: String,
    ): NetworkConfiguration {
        return copy(userAgentConfiguration = userAgentConfiguration, apiKey = apiKey)
    }

    fun updateMobileServiceVersion(version: String): NetworkConfiguration {
        // Changing the version can change which hash algorithm getPathHash uses for every route.
        return copy(
            userAgentConfiguration = userAgentConfiguration.copy(
                mobileServiceApiVersion = version
            )
        )
    }
}
