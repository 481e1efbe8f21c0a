package de.rendavia.mticket.request.customer

import de.rendavia.mobileservice.customer.current.CustomerCurrentRequestHandler
import de.rendavia.mticket.utils.CoDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Loads the current customer's data for callers outside coroutines; the answer arrives on the
 * main thread.
 */
class CustomerCurrentRequestWrapper(
    private val customerCurrentRequestHandler: CustomerCurrentRequestHandler,
    private val coDispatchers: CoDispatchers,
) {
    fun requestCustomerData(callback: CustomerDataRequestCallback) {
        CoroutineScope(coDispatchers.io).launch {
            val result = runCatching {
                val response = customerCurrentRequestHandler.getCurrentCustomer()
                check(response.statusCode == HTTP_OK) { "customer data: HTTP ${response.statusCode}" }
                response.result.toFields()
            }
            withContext(coDispatchers.main) {
                result.onSuccess(callback::onCustomerDataReceived).onFailure(callback::onError)
            }
        }
    }

    /** The customer's fields; values that are no plain value keep their JSON text. */
    private fun JsonObject.toFields(): Map<String, String> =
        mapValues { (_, value) -> (value as? JsonPrimitive)?.content ?: value.toString() }

    private companion object {
        const val HTTP_OK = 200
    }
}
