/*
 * Loads and saves a customer's data fields through the injected request handler and exposes each
 * outcome as a StateFlow for the screen to collect. getCustomerData and sendCustomerData each
 * launch a coroutine in viewModelScope on the io dispatcher. Each raises the shared loading
 * counter, publishes either the converted response or the caught exception, and lowers the counter
 * in finally. Load results and errors are wrapped in Event, while the save result is a plain
 * nullable value that starts as null. Both calls may run at once, and only the loading counter is
 * shared between them.
 */
package de.rendavia.mticket.fragment.customerdata

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.JsonObject

import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.model.customer.CustomerDataFieldsResponse
import de.rendavia.mticket.model.customer.CustomerDataSaveResponse
import de.rendavia.mticket.utils.CoDispatchers

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CustomerDataViewModel @Inject constructor(
    private val coDispatchers: CoDispatchers,
    private val customerDataRequestHandler: CustomerDataRequestHandler
) : ViewModel() {

    /**
     * Counts requests in flight rather than holding a flag, so overlapping calls keep it above
     * zero. For example, two starts move it from 0 to 1 to 2, the first finish brings it to 1, and
     * only the second finish returns it to 0.
     */
    private val _loading = MutableStateFlow(0)
    val loading: StateFlow<Int>
        get() = _loading

    private val _customerData = MutableStateFlow<Event<CustomerDataFieldsResponse>>(Event.handled())
    val customerData: StateFlow<Event<CustomerDataFieldsResponse>>
        get() = _customerData

    private val _customerDataSend =
        MutableStateFlow<CustomerDataSaveResponse?>(null)
    val customerDataSend: StateFlow<CustomerDataSaveResponse?>
        get() = _customerDataSend

    private val _error = MutableStateFlow<Event<Throwable>>(Event.handled())
    val error: StateFlow<Event<Throwable>>
        get() = _error

    private val _errorCustomerDataSend = MutableStateFlow<Event<Throwable>>(Event.handled())
    val errorCustomerDataSend: StateFlow<Event<Throwable>>
        get() = _errorCustomerDataSend

    fun getCustomerData() {
        viewModelScope.launch(coDispatchers.io) {
            incrementLoading()
            try {
                // A failing request throws. The exception is caught below and published like any
                // other request failure.
                customerDataRequestHandler.getCustomerDataFields()
                    .also { response ->
                        _customerData.value = Event(
                            CustomerDataFieldsResponse.fromDto(response.result)
                        )
                    }
            } catch (e: Throwable) {
                _error.value = Event(e)
            } finally {
                decrementLoading()
            }
        }
    }

    fun sendCustomerData(jsonObject: JsonObject?) {
        viewModelScope.launch(coDispatchers.io) {
            incrementLoading()
            try {
                // A null jsonObject is sent as the text null, because Kotlin's toString on a null
                // receiver returns that string.
                customerDataRequestHandler.saveCustomerData(jsonObject.toString())
                    .also { response ->
                        _customerDataSend.value = CustomerDataSaveResponse.fromDto(response.result)
                    }
            } catch (e: Throwable) {
                // Save failures are published on their own flow, apart from load failures.
                _errorCustomerDataSend.value = Event(e)
            } finally {
                decrementLoading()
            }
        }
    }

    private fun incrementLoading() {
        _loading.update { it + 1 }
    }

    private fun decrementLoading() {
        // Stays at zero instead of going negative if a decrement ever has no matching increment.
        _loading.update { if (it > 0) it - 1 else it }
    }
}
