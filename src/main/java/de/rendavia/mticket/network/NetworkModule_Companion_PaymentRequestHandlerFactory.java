/*
 * Supplies PaymentRequestHandler objects: each get() fetches a NetworkComponent from the provider,
 * hands it to NetworkModule.Companion.paymentRequestHandler and refuses a null result.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.payment.PaymentRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.paymentRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_PaymentRequestHandlerFactory implements Factory<PaymentRequestHandler> {
  /**
   * Only dependency, read anew at each get() so nothing is resolved at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_PaymentRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Holds no handler; two calls mean two module calls.
   */
  @Override
  public PaymentRequestHandler get() {
    return paymentRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_PaymentRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_PaymentRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * Throws NullPointerException when the module returns null; usable directly when a component is
   * already obtained.
   */
  public static PaymentRequestHandler paymentRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.paymentRequestHandler(networkComponent));
  }
}
