/*
 * Declares the parameterless, serializable Ktor resource for the messages endpoint path.
 */
package de.rendavia.mobileservice.messages.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/index.php/mobileService/messages")
internal class MessageResource
