/*
 * Provides TConnectRequestHandler values; each get() pulls a NetworkComponent from the stored
 * provider, hands it to NetworkModule.Companion.getTConnectRequestHandler and checks the result
 * for null.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.tconnect.TConnectRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getTConnectRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetTConnectRequestHandlerFactory implements Factory<TConnectRequestHandler> {
  /**
   * Queried on every get() call rather than once at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetTConnectRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * No handler is stored here; each call runs the lookup and the module call again.
   */
  @Override
  public TConnectRequestHandler get() {
    return getTConnectRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetTConnectRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetTConnectRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * Null from the module surfaces as NullPointerException, never as an injected null.
   */
  public static TConnectRequestHandler getTConnectRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getTConnectRequestHandler(networkComponent));
  }
}
