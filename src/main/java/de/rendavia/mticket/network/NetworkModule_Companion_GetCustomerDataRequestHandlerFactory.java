/*
 * Supplies CustomerDataRequestHandler objects; get() draws a NetworkComponent from the provider,
 * feeds it to NetworkModule.Companion.getCustomerDataRequestHandler and null-checks what comes
 * back.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getCustomerDataRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetCustomerDataRequestHandlerFactory implements Factory<CustomerDataRequestHandler> {
  /**
   * Held provider, queried at each get() rather than once in the constructor.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetCustomerDataRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Each call repeats the lookup and the module call; results are not cached.
   */
  @Override
  public CustomerDataRequestHandler get() {
    return getCustomerDataRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetCustomerDataRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetCustomerDataRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * Can be called without a provider when a component exists already; a null result raises
   * NullPointerException.
   */
  public static CustomerDataRequestHandler getCustomerDataRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getCustomerDataRequestHandler(networkComponent));
  }
}
