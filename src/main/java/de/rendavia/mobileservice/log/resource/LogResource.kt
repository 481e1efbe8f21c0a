package de.rendavia.mobileservice.log.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Resource for the mobile service log endpoint.
 */
@Serializable
@Resource("/index.php/mobileService/log")
public class LogResource
