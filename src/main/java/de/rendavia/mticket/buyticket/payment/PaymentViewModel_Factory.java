/*
 * Builds a PaymentViewModel from four dependencies for Dagger. create stores the four providers,
 * and get() asks each of them once per call, in constructor order. newInstance then passes the
 * values straight to the constructor. Each call to get() makes a new view model, and nothing here
 * keeps or reuses an earlier one.
 */
package de.rendavia.mticket.buyticket.payment;

import dagger.internal.Factory;

import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler;
import de.rendavia.mobileservice.payment.PaymentRequestHandler;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

/**
 * Dagger factory of PaymentViewModel, written as dagger-compiler writes it.
 */
public final class PaymentViewModel_Factory implements Factory<PaymentViewModel> {
  private final Provider<PaymentRequestHandler> paymentRequestHandlerProvider;

  private final Provider<CartContextStorage> cartContextStorageProvider;

  private final Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider;

  private final Provider<MobileShopSession> sessionProvider;

  /**
   * The argument order is the same here, in create and in newInstance, and it must match the
   * PaymentViewModel constructor: request handler, cart context storage, cart price handler,
   * session. All four types differ, so a swap is rejected by the type checker. Adding a
   * constructor parameter means changing all three signatures, a field and get().
   */
  public PaymentViewModel_Factory(Provider<PaymentRequestHandler> paymentRequestHandlerProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider, Provider<MobileShopSession> sessionProvider) {
    this.paymentRequestHandlerProvider = paymentRequestHandlerProvider;
    this.cartContextStorageProvider = cartContextStorageProvider;
    this.cartPriceRequestHandlerProvider = cartPriceRequestHandlerProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public PaymentViewModel get() {
    // Providers are asked from left to right. If one throws, the later ones are not asked and no
    // view model is made.
    return newInstance(paymentRequestHandlerProvider.get(), cartContextStorageProvider.get(), cartPriceRequestHandlerProvider.get(), sessionProvider.get());
  }

  public static PaymentViewModel_Factory create(Provider<PaymentRequestHandler> paymentRequestHandlerProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider, Provider<MobileShopSession> sessionProvider) {
    return new PaymentViewModel_Factory(paymentRequestHandlerProvider, cartContextStorageProvider, cartPriceRequestHandlerProvider, sessionProvider);
  }

  public static PaymentViewModel newInstance(PaymentRequestHandler paymentRequestHandler, CartContextStorage cartContextStorage, CartPriceRequestHandler cartPriceRequestHandler, MobileShopSession session) {
    return new PaymentViewModel(paymentRequestHandler, cartContextStorage, cartPriceRequestHandler, session);
  }
}
