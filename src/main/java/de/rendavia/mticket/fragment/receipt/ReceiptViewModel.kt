/*
 * Runs one receipt request at a time and publishes its progress as state and its failures as error
 * events. The state goes from Initial to Requesting, then to Sent on success or back to Initial on
 * failure, so the request can be retried.
 */
package de.rendavia.mticket.fragment.receipt

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.rendavia.mobileservice.receipt.ReceiptRequestHandler
import de.rendavia.mobileservice.receipt.dto.ReceiptTicketDto
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.model.manifest.HtaccessRepository
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Asks the backend to send the receipt of a purchase to the customer.
 */
class ReceiptViewModel @Inject constructor(
    private val htaccessRepository: HtaccessRepository,
    private val coDispatchers: CoDispatchers,
    private val receiptRequestHandler: ReceiptRequestHandler,
) : ViewModel() {

    sealed class ReceiptState {
        data object Initial : ReceiptState()
        data object Requesting : ReceiptState()
        data object Sent : ReceiptState()
    }

    private val _state = MutableLiveData<ReceiptState>(ReceiptState.Initial)
    val state: LiveData<ReceiptState> = _state

    private val _error = MutableLiveData<Event<Throwable>>()
    val error: LiveData<Event<Throwable>> = _error

    /**
     * A ticket bought without account is identified by its customer code as well.
     */
    fun requestReceipt(purchaseId: String, customerCode: String?) {
        // A second tap during a request is ignored; only Requesting is checked, so a call after
        // Sent starts another request.
        if (_state.value == ReceiptState.Requesting) {
            return
        }
        // The state is set on the calling thread before the coroutine starts, so the Requesting
        // check holds even for two taps in quick succession.
        _state.value = ReceiptState.Requesting
        viewModelScope.launch {
            try {
                receiptRequestHandler.requestReceipt(ReceiptTicketDto(purchase_id = purchaseId, customer_code = customerCode))
                _state.value = ReceiptState.Sent
            } catch (throwable: Throwable) {
                _state.value = ReceiptState.Initial
                _error.value = Event(throwable)
            }
        }
    }
}
