/*
 * Typed Ktor route for the resource_list path, carrying no parameters.
 */
package de.rendavia.mobileservice.resource.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/index.php/mobileService/resource_list")
class ResourceListResource
