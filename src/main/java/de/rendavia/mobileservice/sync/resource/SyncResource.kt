/*
 * Declares a Ktor typed route for the mobile service sync path.
 */
package de.rendavia.mobileservice.sync.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource(path = "/index.php/mobileService/sync")
public class SyncResource
