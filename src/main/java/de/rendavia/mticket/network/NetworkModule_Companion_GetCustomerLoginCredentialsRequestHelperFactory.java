/*
 * Yields CustomerLoginRequestHandler instances through
 * NetworkModule.Companion.getCustomerLoginCredentialsRequestHelper: get() resolves a
 * NetworkComponent from the provider, passes it in and checks the result for null.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.customer.login.CustomerLoginRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getCustomerLoginCredentialsRequestHelper, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetCustomerLoginCredentialsRequestHelperFactory implements Factory<CustomerLoginRequestHandler> {
  /**
   * Only state; read anew on every get(), so no component is captured at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetCustomerLoginCredentialsRequestHelperFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Nothing is stored between calls, so each call runs the module method again.
   */
  @Override
  public CustomerLoginRequestHandler get() {
    return getCustomerLoginCredentialsRequestHelper(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetCustomerLoginCredentialsRequestHelperFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetCustomerLoginCredentialsRequestHelperFactory(networkComponentProvider);
  }

  /**
   * The module method's return type is CustomerLoginRequestHandler; a null return is turned into
   * NullPointerException.
   */
  public static CustomerLoginRequestHandler getCustomerLoginCredentialsRequestHelper(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getCustomerLoginCredentialsRequestHelper(networkComponent));
  }
}
