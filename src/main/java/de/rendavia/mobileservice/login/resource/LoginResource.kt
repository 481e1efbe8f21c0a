/*
 * Declares the Ktor typed resource paths for the mobile service login and logout endpoints.
 */
package de.rendavia.mobileservice.login.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

class LoginResource {
    @Serializable
    @Resource("/index.php/mobileService/login")
    class LOGIN

    @Serializable
    @Resource("/index.php/mobileService/logout")
    class LOGOUT
}
