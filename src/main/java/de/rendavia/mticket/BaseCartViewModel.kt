/*
 * Runs a purchase for a cart screen. buy builds a fresh BuyRequestUseCase from the injected
 * collaborators and awaits its result in viewModelScope. When the purchase returns an order, it
 * stores the request's base locations on the IO dispatcher before reporting. Results and ordinary
 * exceptions go to the caller's callbacks, while cancellation is rethrown, so clearing the view
 * model stops the work without calling onError.
 */
package de.rendavia.mticket

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.rendavia.mobileservice.buy.BuyRequestHandler
import de.rendavia.mticket.buyticket.credit.CreditRepository
import de.rendavia.mticket.buyticket.product.BuyRequestUseCase
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.fragment.context.CartContext
import de.rendavia.mticket.fragment.location.LocationRepository
import de.rendavia.mticket.model.buy.BuyRequestBody
import de.rendavia.mticket.peer.ticket.TicketStorageHelper
import de.rendavia.mticket.session.MobileShopSession
import de.rendavia.mticket.utils.CoDispatchers
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends the buy request of a cart screen and keeps the locations of the bought products for the
 * location lists.
 */
class BaseCartViewModel @Inject constructor(
    private val locationRepository: LocationRepository,
    private val buyRequestHandler: Provider<BuyRequestHandler>,
    private val dispatchers: CoDispatchers,
    private val networkTimeUtils: NetworkTimeUtils,
    private val ticketStorageHelper: TicketStorageHelper,
    private val creditRepository: CreditRepository,
    private val session: MobileShopSession,
) : ViewModel() {

    /**
     * Runs the buy request in the view model's scope and hands the result, or the error, to the
     * callbacks on the main thread.
     */
    fun buy(
        context: Context,
        cartContext: CartContext,
        requestBody: BuyRequestBody,
        paymentInitRequired: Boolean,
        fragmentManager: EosFragmentManager,
        onResult: (BuyRequestUseCase.BuyRequestResult) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // A new use case and a new handler from the provider are made for each call, and the
        // activity's context is swapped for the application context before it is handed over.
        val useCase = BuyRequestUseCase(
            context.applicationContext, session, buyRequestHandler.get(), networkTimeUtils, ticketStorageHelper, creditRepository,
        )
        viewModelScope.launch {
            try {
                val result = useCase.buy(cartContext, requestBody, paymentInitRequired, fragmentManager)
                // Only a successful result whose response has an order saves locations; any other
                // result skips the insert but still reaches onResult.
                if (result is BuyRequestUseCase.BuyRequestResult.BuySuccessful && result.buyResponse.order != null) {
                    withContext(dispatchers.io) {
                        // The network time is read inside the IO block; if the insert throws, the
                        // exception goes to onError and onResult is not called.
                        locationRepository.insertAll(requestBody.getBaseLocations(networkTimeUtils.getNetworkTime()))
                    }
                }
                onResult(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e)
            }
        }
    }
}
