package de.rendavia.ticketkauf.helper;

import android.os.Message;

import de.rendavia.mticket.model.buy.BuyResponse;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.PaymentMethodAddResponse;
import de.rendavia.mticket.model.payment.PaymentMethodSetDefaultResponse;
import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Holder of callback interfaces only; it declares no members of its own.
 */
public class EosInterfaces {

    public interface OnCartPriceAvailableListener {
        void onCartPriceAvailable(CartPriceResponse info);
    }

    /**
     * Receives the same CartPriceResponse type as OnCartPriceAvailableListener, so one response
     * class serves both callbacks.
     */
    public interface OnCartValidityInfoAvailableListener {
        void onCartValidityInfoAvailable(CartPriceResponse info);
    }

    public interface OnProductBuyInfoAvailableListener {
        void onProductBuyInfoAvailable(BuyResponse info);
    }

    public interface OnUserAuthentificationRequiredListener {
        /**
         * Is called when user authentification is required.
         *
         * @param accountUpdateMessage account update message
         */
        void onUserAuthentificationRequired(Message accountUpdateMessage);
    }

    public interface OnUserAuthentificationConfirmationRequiredListener {
        /**
         * Is called when user authentication has to be confirmed.
         *
         * @param accountUpdateMessage account update message
         */
        void onUserAuthentificationConfirmationRequired(Message accountUpdateMessage);
    }

    /**
     * Takes no argument, unlike the other authentication listeners, which receive an account
     * update Message.
     */
    public interface OnUserAuthentificationWrongListener {

        void onUserAuthentificationWrong();
    }

    public interface OnErrorOccurredListener {
        /**
         * Is called when an error has occurred.
         */
        void onErrorOccurred(HttpResponseStatus httpError);
    }

    /**
     * Implementers must handle both callbacks; each one delivers a different response type.
     */
    public interface OnPaymentMethodEditListener {
        /**
         * Is called when the payment-method-add info is available/returned.
         */
        void onPaymentAddInfoAvailable(PaymentMethodAddResponse info);

        /**
         * Is called when the payment-method-setDefault info is available/returned.
         */
        void onPaymentSetDefaultInfoAvailable(PaymentMethodSetDefaultResponse info);
    }

    /**
     * Listener to communicate web view page loading progress.
     */
    public interface WebViewPageLoadingListener {

        void onPageLoadingStarted();

        void onPageLoadingFinished();
    }
}
