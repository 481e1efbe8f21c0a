/*
 * Typed Ktor resource that maps to the receipt request endpoint path and carries no parameters.
 */
package de.rendavia.mobileservice.receipt.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Resource("/index.php/mobileService/requestReceipt")
@Serializable
class ReceiptResource
