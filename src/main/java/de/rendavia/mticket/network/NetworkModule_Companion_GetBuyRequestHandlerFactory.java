/*
 * Provides BuyRequestHandler objects by resolving a NetworkComponent from the stored provider and
 * delegating to NetworkModule.Companion.getBuyRequestHandler, with a null check on the way out.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.buy.BuyRequestHandler;
import de.rendavia.mobileservice.component.NetworkComponent;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getBuyRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetBuyRequestHandlerFactory implements Factory<BuyRequestHandler> {
  /**
   * Consulted on each get(), never captured in advance.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetBuyRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Builds a fresh result per call; nothing is kept between calls.
   */
  @Override
  public BuyRequestHandler get() {
    return getBuyRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetBuyRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetBuyRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * A null from the module method becomes a NullPointerException here instead of an injected null.
   */
  public static BuyRequestHandler getBuyRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getBuyRequestHandler(networkComponent));
  }
}
