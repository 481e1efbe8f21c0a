/*
 * Provides EmailRequestHandler objects: get() takes a NetworkComponent from the stored provider,
 * hands it to NetworkModule.Companion.getEmailRequestHandler and refuses a null result.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.customer.email.EmailRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getEmailRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetEmailRequestHandlerFactory implements Factory<EmailRequestHandler> {
  /**
   * Queried per get() call, not ahead of time, so the component is resolved only on demand.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetEmailRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Holds no handler; every call goes through the module method again.
   */
  @Override
  public EmailRequestHandler get() {
    return getEmailRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetEmailRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetEmailRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * Throws NullPointerException on a null return; also usable directly with a component already
   * obtained.
   */
  public static EmailRequestHandler getEmailRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getEmailRequestHandler(networkComponent));
  }
}
