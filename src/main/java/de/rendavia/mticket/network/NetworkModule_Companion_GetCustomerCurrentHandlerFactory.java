/*
 * Produces CustomerCurrentRequestHandler values by forwarding a provider-supplied NetworkComponent
 * to NetworkModule.Companion.getCustomerCurrentHandler and guarding the return against null.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.customer.current.CustomerCurrentRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getCustomerCurrentHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetCustomerCurrentHandlerFactory implements Factory<CustomerCurrentRequestHandler> {
  /**
   * Resolved lazily: get() calls it each time, so the component is never looked up before a
   * handler is asked for.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetCustomerCurrentHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Returns whatever the module builds per call; this class stores no handler.
   */
  @Override
  public CustomerCurrentRequestHandler get() {
    return getCustomerCurrentHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetCustomerCurrentHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetCustomerCurrentHandlerFactory(networkComponentProvider);
  }

  /**
   * Null from the module surfaces as NullPointerException, so injection never receives null.
   */
  public static CustomerCurrentRequestHandler getCustomerCurrentHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getCustomerCurrentHandler(networkComponent));
  }
}
