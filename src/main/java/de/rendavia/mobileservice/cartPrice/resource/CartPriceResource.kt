/*
 * Ktor type-safe resource giving the cart price endpoint path for client requests.
 */
package de.rendavia.mobileservice.cartPrice.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "/index.php/mobileService/cartPrice")
class CartPriceResource
