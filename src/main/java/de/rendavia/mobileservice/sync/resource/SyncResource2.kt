/*
 * Typed Ktor route for the sync2 path, visible only inside its module.
 */
package de.rendavia.mobileservice.sync.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "/index.php/mobileService/sync2")
internal class SyncResource2
