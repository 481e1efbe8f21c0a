/*
 * Typed Ktor resource that names the product endpoint path for client requests.
 */
package de.rendavia.mobileservice.product.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "/index.php/mobileService/product")
internal class ProductResource
