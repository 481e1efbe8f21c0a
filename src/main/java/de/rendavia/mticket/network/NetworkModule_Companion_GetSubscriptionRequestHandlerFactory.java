/*
 * Supplies SubscriptionRequestHandler objects: get() resolves a NetworkComponent from the provider
 * and passes it to NetworkModule.Companion.getSubscriptionRequestHandler, returning the result
 * only if it is non-null.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.subsciptions.SubscriptionRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getSubscriptionRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetSubscriptionRequestHandlerFactory implements Factory<SubscriptionRequestHandler> {
  /**
   * The only state; read on each get(), not captured at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetSubscriptionRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Nothing is memoized, so every call reaches the module method.
   */
  @Override
  public SubscriptionRequestHandler get() {
    return getSubscriptionRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetSubscriptionRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetSubscriptionRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * A null from the module raises NullPointerException; this static form also serves callers
   * already holding a component.
   */
  public static SubscriptionRequestHandler getSubscriptionRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getSubscriptionRequestHandler(networkComponent));
  }
}
