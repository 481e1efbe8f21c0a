/*
 * Parameterless typed Ktor resource that maps to the mobile service buy path.
 */
package de.rendavia.mobileservice.buy.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/index.php/mobileService/buy")
internal class BuyResource()
