/*
 * Hands out CartPriceRequestHandler objects: each get() takes a NetworkComponent from the
 * provider, calls NetworkModule.Companion.getCartPriceRequestHandler with it and rejects a null
 * result.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler;
import de.rendavia.mobileservice.component.NetworkComponent;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getCartPriceRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetCartPriceRequestHandlerFactory implements Factory<CartPriceRequestHandler> {
  /**
   * The only dependency; the component it yields is fetched per call, not stored.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetCartPriceRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * No memoization here: two calls mean two component lookups and two module calls.
   */
  @Override
  public CartPriceRequestHandler get() {
    return getCartPriceRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetCartPriceRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetCartPriceRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * Static route for callers that already hold a component; fails with NullPointerException on a
   * null result.
   */
  public static CartPriceRequestHandler getCartPriceRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getCartPriceRequestHandler(networkComponent));
  }
}
