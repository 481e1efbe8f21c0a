/*
 * Ktor type-safe resource whose annotation fixes the mobile service ticket path.
 */
package de.rendavia.mobileservice.ticket.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/index.php/mobileService/ticket")
internal class TicketResource
