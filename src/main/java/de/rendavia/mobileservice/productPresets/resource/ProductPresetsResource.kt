/*
 * Typed Ktor resource for the productPresets endpoint path, carrying no parameters.
 */
package de.rendavia.mobileservice.productPresets.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/index.php/mobileService/productPresets")
class ProductPresetsResource
