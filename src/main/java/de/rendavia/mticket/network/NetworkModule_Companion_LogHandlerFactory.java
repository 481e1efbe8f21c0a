/*
 * Supplies LogRequestHandler instances: get() takes a NetworkComponent from the provider, calls
 * NetworkModule.Companion.logHandler with it and rejects a null result.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.log.LogRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.logHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_LogHandlerFactory implements Factory<LogRequestHandler> {
  /**
   * Read on each get(), not stored ahead.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_LogHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Keeps no handler between calls, so each call runs the module method.
   */
  @Override
  public LogRequestHandler get() {
    return logHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_LogHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_LogHandlerFactory(networkComponentProvider);
  }

  /**
   * A null return from the module becomes NullPointerException; callable directly with a component
   * in hand.
   */
  public static LogRequestHandler logHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.logHandler(networkComponent));
  }
}
