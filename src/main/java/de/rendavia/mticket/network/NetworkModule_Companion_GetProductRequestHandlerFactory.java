/*
 * Produces ProductRequestHandler objects: each get() fetches a NetworkComponent from the provider,
 * passes it to NetworkModule.Companion.getProductRequestHandler and null-checks the result.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.product.ProductRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getProductRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetProductRequestHandlerFactory implements Factory<ProductRequestHandler> {
  /**
   * Only field; read at each get(), never at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetProductRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Two calls mean two component lookups and two module calls; this class keeps nothing.
   */
  @Override
  public ProductRequestHandler get() {
    return getProductRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetProductRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetProductRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * Direct entry for callers holding a component; raises NullPointerException if the module
   * returns null.
   */
  public static ProductRequestHandler getProductRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getProductRequestHandler(networkComponent));
  }
}
