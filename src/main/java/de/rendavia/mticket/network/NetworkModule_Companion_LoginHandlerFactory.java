/*
 * Hands out LoginRequestHandler objects by passing a provider-supplied NetworkComponent to
 * NetworkModule.Companion.loginHandler and null-checking the result.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.login.LoginRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.loginHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_LoginHandlerFactory implements Factory<LoginRequestHandler> {
  /**
   * The only state; consulted at every get() call, never at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_LoginHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Each call repeats the component lookup and the module call; nothing is cached.
   */
  @Override
  public LoginRequestHandler get() {
    return loginHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_LoginHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_LoginHandlerFactory(networkComponentProvider);
  }

  /**
   * Throws NullPointerException if the module yields null, so no null reaches an injection site.
   */
  public static LoginRequestHandler loginHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.loginHandler(networkComponent));
  }
}
