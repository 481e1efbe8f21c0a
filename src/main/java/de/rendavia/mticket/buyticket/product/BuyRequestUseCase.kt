package de.rendavia.mticket.buyticket.product

import android.content.Context

import de.rendavia.mobileservice.buy.BuyRequestHandler
import de.rendavia.mticket.EosFragmentManager
import de.rendavia.mticket.buyticket.credit.CreditRepository
import de.rendavia.mticket.buyticket.summary.SummaryFragment
import de.rendavia.mticket.common.NetworkTimeUtils
import de.rendavia.mticket.fragment.context.CartContext
import de.rendavia.mticket.helper.JWTHelper
import de.rendavia.mticket.model.buy.BuyRequestBody
import de.rendavia.mticket.model.buy.BuyResponse
import de.rendavia.mticket.peer.ticket.TicketStorageHelper
import de.rendavia.mticket.session.MobileShopAuthType
import de.rendavia.mticket.session.MobileShopSession

import javax.inject.Inject

/**
 * UseCase to handle the buy request to obtain the tickets.
 *
 * Furthermore, it refreshes the ShoppingCart if products have been removed before the purchase.
 */
class BuyRequestUseCase @Inject constructor(
    private val context: Context,
    private val session: MobileShopSession,
    private val buyRequestHandler: BuyRequestHandler,
    private val networkTimeUtils: NetworkTimeUtils,
    private val ticketStorageHelper: TicketStorageHelper,
    private val creditRepository: CreditRepository,
) {

    companion object {
        const val TAG = "BuyRequestUseCase"
    }

    /**
     * Only BuySuccessful means the request was sent. The other results ask the caller to confirm
     * the purchase, initialise payment or refresh the cart before calling buy again.
     */
    sealed class BuyRequestResult {
        data class BuySuccessful(val buyResponse: BuyResponse) : BuyRequestResult()
        data object InfoProductRemoved : BuyRequestResult()
        data object PurchaseConfirmation : BuyRequestResult()
        data object InitPayment : BuyRequestResult()
    }

    /**
     * Checks for some situations before making actually a buy request.
     * For more details refer to [checkForSpecialFlows]
     *
     * Therefore, may returns a [BuyRequestResult.PurchaseConfirmation] if a purchase confirmation is needed,
     * an [BuyRequestResult.InitPayment] if payment initialization is necessary, a [BuyRequestResult.InfoProductRemoved]
     * if the Shopping Cart needs to be updated, or the actual buy request [doBuyRequest] results in a [BuyRequestResult.BuySuccessful].
     */
    suspend fun buy(
        cartContext: CartContext,
        requestBody: BuyRequestBody,
        paymentInitRequired: Boolean,
        fragmentManager: EosFragmentManager
    ): BuyRequestResult {
        val products = requestBody.products
        // An empty product list is rejected before any check, so the stored purchase confirmation
        // is not cleared and no request is made.
        if (products.isEmpty()) {
            throw IllegalArgumentException("Missing products in buy request")
        }
        val shouldHandleSpecialFlows = checkForSpecialFlows(
            cartContext = cartContext,
            requestBody = requestBody,
            paymentInitRequired = paymentInitRequired,
            fragmentManager = fragmentManager
        )

        // A non-null result from the checks means no request is sent; doBuyRequest runs only when
        // no check applies.
        return if (shouldHandleSpecialFlows != null) {
            shouldHandleSpecialFlows
        } else {
            doBuyRequest(requestBody)
        }
    }

    /**
     * Checks if some situations are present and handles them.
     *
     * In some situations no [BuyRequestResult.BuySuccessful] can be provided from this usecase right away because special calls need to be
     * made which require a [BuyRequestResult.PurchaseConfirmation] confirmation first or
     * a payment method initialization [BuyRequestResult.InitPayment].
     * The Shopping Cart may has to be updated [BuyRequestResult.InfoProductRemoved] because products has been removed.
     * Otherwise [doBuyRequest] needs to be called.
     */
    private suspend fun checkForSpecialFlows(
        cartContext: CartContext,
        requestBody: BuyRequestBody,
        paymentInitRequired: Boolean,
        fragmentManager: EosFragmentManager
    ): BuyRequestResult? {
        // Purchase confirmation needed because of authorization token
        if (session.getAuthType() == MobileShopAuthType.AUTHORIZATION) {
            // Under AUTHORIZATION, confirmation is required if either the user has not confirmed
            // or the JWT is not long lasting.
            if (!session.hasUserConfirmedPurchase() || !JWTHelper.isJWTLongLasting(context)) {
                return BuyRequestResult.PurchaseConfirmation
            }
        }
        // initPayment required
        if (paymentInitRequired) {
            // This is checked after confirmation, so a required confirmation wins over payment
            // initialisation.
            return BuyRequestResult.InitPayment
        }

        // Buy flow anyway started, so if there is confirmation dialog saved it will be invalid from now on
        session.setPurchaseConfirmation(false)
        // This is the same object as requestBody, so the check runs on the body that would be
        // sent.
        val requestProduct = requestBody
        // A count above zero means products were removed and nothing is bought. The stored
        // confirmation was already cleared above, so under AUTHORIZATION the next attempt asks for
        // confirmation again.
        if (requestProduct.checkAndRemoveForgottenProducts(context) > 0) {
            // The cart's price request body is checked as well, and the summary is refreshed only
            // when that also removed products.
            if (cartContext.cartPriceRequestBody.checkAndRemoveForgottenProducts(context) > 0) {
                // Refresh Cart in case the current fragment is SummaryFragment
                if (fragmentManager.getFragment("SummaryFragment") != null) {
                    // The cast assumes the fragment registered under this tag is a
                    // SummaryFragment.
                    val summaryFragment = fragmentManager.getFragment("SummaryFragment") as SummaryFragment
                    summaryFragment.refreshCart()
                }
            }
            return BuyRequestResult.InfoProductRemoved
        }

        return null
    }

    /**
     * Actual buy request.
     *
     * Stores the received tickets and replaces the stored credits with the ones from the response.
     */
    private suspend fun doBuyRequest(
        requestBody: BuyRequestBody
    ): BuyRequestResult {
        val payload = requestBody.toDto()
        val anonymous = session.isAnonymous
        val response = buyRequestHandler.buy(payload, anonymous)

        val buyResponse = BuyResponse.fromDto(response.result, networkTimeUtils.getNetworkTimeInstant())

        // Tickets are stored only when the response carries an order.
        buyResponse.order?.let { order ->
            ticketStorageHelper.storeTickets(order.tickets)
        }
        // Deleting first replaces the credits entirely: any credit not in the response is dropped,
        // and an empty list leaves none stored.
        creditRepository.deleteAll()
        creditRepository.insertAll(buyResponse.credits)

        return BuyRequestResult.BuySuccessful(BuyResponse.fromDto(response.result, networkTimeUtils.getNetworkTimeInstant()))
    }
}
