/*
 * Declares a Ktor typed resource for the manifest endpoint path.
 */
package de.rendavia.mobileservice.manifest.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Resource("/index.php/mobileService/manifest")
@Serializable
class ManifestResource
