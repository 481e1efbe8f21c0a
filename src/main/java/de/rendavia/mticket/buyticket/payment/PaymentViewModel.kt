/*
 * Backs a payment-method screen: it loads payment methods, adds, removes or sets a default method,
 * and reloads the cart price. The list comes from the payment request handler when the screen runs
 * standalone, or otherwise from the price response stored in the shared cart context. A refresh
 * trigger and the standalone flag feed one flow that rebuilds the list. Operation results go to a
 * result flow and caught failures go to the error flow, each wrapped in an Event. A shared counter
 * rises while operations run.
 */
package de.rendavia.mticket.buyticket.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler
import de.rendavia.mobileservice.payment.PaymentRequestHandler
import de.rendavia.mobileservice.payment.dto.PaymentDto
import de.rendavia.mobileservice.payment.dto.PaymentListResponseDto
import de.rendavia.mobileservice.payment.dto.PaymentRemoveRequestDto
import de.rendavia.mobileservice.payment.dto.PaymentSetDefaultRequestDto
import de.rendavia.mobility.core.utils.Event
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.fragment.context.CartContextStorage
import de.rendavia.mticket.model.cartprice.CartPriceResponse
import de.rendavia.mticket.model.payment.Payment
import de.rendavia.mticket.model.payment.PaymentMethodAddRequestBody
import de.rendavia.mticket.model.payment.PaymentMethodAddResponse
import de.rendavia.mticket.model.payment.PaymentMethodSetDefaultResponse
import de.rendavia.mticket.session.MobileShopSession

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

class PaymentViewModel @Inject constructor(
    private val paymentRequestHandler: PaymentRequestHandler,
    private val cartContextStorage: CartContextStorage,
    private val cartPriceRequestHandler: CartPriceRequestHandler,
    private val session: MobileShopSession,
) : ViewModel() {

    /**
     * Error state.
     * Contains the last failure of an operation as an event.
     */
    private val _error = MutableStateFlow<Event<Throwable>>(Event.handled())
    /**
     * The list load, addPayment, removePayment, setDefaultPayment and fetchCartContext all write
     * their caught failures here, so a newer failure replaces the older one.
     */
    val error = _error as StateFlow<Event<Throwable>>

    /**
     * Loading State.
     * Counts the running operations; the view can observe this flow to know if an operation is loading.
     */
    private val _loading = MutableStateFlow(0)
    /**
     * Each operation increments this before its work and decrements it in finally. Two parallel
     * removes give 2, then 1, then 0, so a non-zero value means something is still running.
     */
    val loading = _loading as StateFlow<Int>


    /**
     * Boolean flag which refers to whether the payment view is called standalone.
     */
    private val _isCalledStandalone = MutableStateFlow(false)
    val isCalledStandalone = _isCalledStandalone as StateFlow<Boolean>
    /**
     * paymentList combines this flag with its trigger, so changing it reloads the list from the
     * other source even without a refresh.
     */
    fun setStandalone(standalone: Boolean) {
        _isCalledStandalone.value = standalone
    }

    /**
     * Load payment list trigger.
     */
    private val _paymentListRefreshTrigger = MutableSharedFlow<Unit>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_LATEST
    )

    /**
     * Payment List.
     * The incoming payment methods from the [PaymentListResponseDto] will be converted to
     * [Payment]-model objects.
     * The refresh trigger is debounced before the list is loaded.
     */
    private val paymentListRefreshTrigger: Flow<Unit> =
        _paymentListRefreshTrigger.asSharedFlow().onStart { emit(Unit) }

    /**
     * onStart gives the first collector an initial load without a trigger. A collector that
     * arrives after a refresh also gets the replayed Unit right behind it, and the 200 ms debounce
     * merges the two into one load. transformLatest cancels a running load when a newer value
     * arrives. stateIn starts from an empty list and keeps the upstream alive for 5 s after the
     * last subscriber leaves.
     */
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    val paymentList: Flow<List<Payment>> = paymentListRefreshTrigger
        .debounce(200L)
        .combine(isCalledStandalone) { _, isStandAlone -> isStandAlone }
        .transformLatest { isStandAlone ->
            incrementLoading()
            try {
                emit(getPaymentList(isStandAlone))
            } catch (e: CancellationException) {
                // Cancellation from transformLatest, when a newer trigger or flag value arrives,
                // is logged here and not published as an error.
                LogCat.d("PaymentViewModel", "paymentList was canceled due to a later request")
            } catch (e: Throwable) {
                _error.value = Event(e)
            } finally {
                // Runs on success, failure and cancellation, so every increment above is matched.
                decrementLoading()
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Chooses the source by the standalone flag; only the standalone branch makes a request.
     */
    private suspend fun getPaymentList(isStandAlone: Boolean): List<Payment> {
        return if (isStandAlone) {
            // A failing request throws here, and the exception is published through the error
            // flow.
            val response = paymentRequestHandler.getPaymentList()
            response.result.methods.map { Payment.fromDto(it) }
        } else {
            // No request is made here. If the cart context has no price response yet, the list is
            // empty until fetchCartContext stores one.
            cartContextStorage.cartContext.cartPriceResponse?.paymentMethods ?: emptyList()
        }
    }

    /**
     * This trigger fires a new payment list emitted in [paymentList] Flow
     */
    fun loadPaymentList(): Boolean {
        // With DROP_LATEST, tryEmit never suspends. Its return value is passed through to the
        // caller.
        return _paymentListRefreshTrigger.tryEmit(Unit)
    }


    private val _paymentResult = MutableStateFlow<Event<PaymentResult>>(Event.handled())
    /**
     * Holds only the latest result. It is exposed as a plain Flow, so callers cannot write to it.
     */
    val paymentResult = _paymentResult as Flow<Event<PaymentResult>>

    fun addPayment(requestBody: PaymentMethodAddRequestBody) {
        viewModelScope.launch {
            incrementLoading()
            try {
                val paymentAddRequestDto =
                    PaymentMethodAddRequestBody.toPaymentAddRequestDto(requestBody)

                // var so the repeated request below can replace the response.
                var response =
                    paymentRequestHandler.addPayment(paymentAddRequestDto)

                // If the first response contains errors, the same request is sent again
                // and its response is used instead.
                if (!response.result.errors.isNullOrEmpty()) {
                    response = paymentRequestHandler.addPayment(paymentAddRequestDto)
                }

                // The Add result carries the original request body next to the converted response.
                // After a retry, it is the second response, whether or not that one has errors.
                _paymentResult.value = Event(
                    PaymentResult.Add(
                        requestBody,
                        PaymentMethodAddResponse.fromPaymentAddResponseDto(response.result)
                    )
                )
            } catch (throwable: Throwable) {
                _error.value = Event(throwable)
            } finally {
                decrementLoading()
            }
        }
    }

    fun removePayment(payment: Payment) {
        viewModelScope.launch {
            incrementLoading()
            try {
                val paymentRemoveRequestDto = PaymentRemoveRequestDto(payment.id)
                val response = paymentRequestHandler.removePayment(paymentRemoveRequestDto)
                // The response's method is nullable, so Remove may carry null next to the payment
                // that was asked for.
                _paymentResult.value = Event(PaymentResult.Remove(payment, response.result.method))
            } catch (throwable: Throwable) {
                _error.value = Event(throwable)
            } finally {
                decrementLoading()
            }
        }
    }

    fun setDefaultPayment(payment: Payment) {
        viewModelScope.launch {
            incrementLoading()
            try {
                val paymentSetDefaultRequestDto = PaymentSetDefaultRequestDto(payment.id)
                val response = paymentRequestHandler.setDefaultPayment(paymentSetDefaultRequestDto)
                // Only the converted response is published, not the payment that was passed in.
                _paymentResult.value = Event(
                    PaymentResult.SetDefault(
                        PaymentMethodSetDefaultResponse
                            .fromPaymentSetDefaultResponseDto(response.result)
                    )
                )
            } catch (throwable: Throwable) {
                _error.value = Event(throwable)
            } finally {
                decrementLoading()
            }
        }
    }


    /**
     * Builds the price request from the body stored in the cart context and from the session's
     * anonymous flag. It then replaces only cartPriceResponse in the context and triggers a list
     * reload.
     */
    fun fetchCartContext() {
        viewModelScope.launch {
            incrementLoading()
            try {
                val cartPriceReqBodyDto = cartContextStorage.cartContext.cartPriceRequestBody.toDto()
                val response = cartPriceRequestHandler.getCartPrice(cartPriceReqBodyDto, session.isAnonymous)
                cartContextStorage.cartContext = cartContextStorage.cartContext
                    .copy(cartPriceResponse = CartPriceResponse.fromDto(response.result))
                // Must run after the context is updated. Otherwise the non-standalone reload would
                // read the old price response.
                _paymentListRefreshTrigger.emit(Unit)
            } catch (throwable: Throwable) {
                _error.value = Event(throwable)
            } finally {
                decrementLoading()
            }
        }
    }


    private fun incrementLoading() {
        _loading.update { value -> value + 1 }
    }

    private fun decrementLoading() {
        // coerceAtLeast(0) keeps the counter at zero or above even if decrements outnumber
        // increments.
        _loading.update { value -> (value - 1).coerceAtLeast(0) }
    }

    /**
     * Describes the possible results of the payment operations
     */
    sealed class PaymentResult {
        data class Add(
            val paymentMethodAddRequestBody: PaymentMethodAddRequestBody,
            val paymentAddResponse: PaymentMethodAddResponse,
        ) : PaymentResult()

        /**
         * paymentDto is whatever the remove response returned for the method, possibly null.
         */
        data class Remove(
            val payment: Payment,
            val paymentDto: PaymentDto?,
        ) : PaymentResult()

        data class SetDefault(
            val paymentSetDefaultResponse: PaymentMethodSetDefaultResponse
        ) : PaymentResult()

    }

}
