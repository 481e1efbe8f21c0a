/*
 * Declares Ktor type-safe resources for four endpoints nested under one shared connect path.
 */
package de.rendavia.mobileservice.tconnect.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "/index.php/mobileService/connect")
class TConnectResource {
    @Serializable
    @Resource(path = "/authorize")
    class Authorize(val parent: TConnectResource = TConnectResource())

    @Serializable
    @Resource(path = "/create_access_token")
    class CreateAccessToken(val parent: TConnectResource = TConnectResource())

    @Serializable
    @Resource(path = "/list")
    class List(val parent: TConnectResource = TConnectResource())

    @Serializable
    @Resource(path = "/revoke")
    class Revoke(val parent: TConnectResource = TConnectResource())
}
