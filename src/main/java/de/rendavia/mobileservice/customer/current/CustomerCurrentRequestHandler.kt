package de.rendavia.mobileservice.customer.current

import de.rendavia.mobileservice.core.MobileServiceResponse
import kotlinx.serialization.json.JsonObject

/**
 * Loads the data the service holds for the logged-in customer.
 */
interface CustomerCurrentRequestHandler {
    suspend fun getCurrentCustomer(): MobileServiceResponse.ResponseResult<JsonObject>
}
