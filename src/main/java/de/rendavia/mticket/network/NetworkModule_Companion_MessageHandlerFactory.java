/*
 * Provides MessagesRequestHandler values: get() resolves a NetworkComponent from the provider,
 * passes it to NetworkModule.Companion.messageHandler and returns the result only when non-null.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.messages.MessagesRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.messageHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_MessageHandlerFactory implements Factory<MessagesRequestHandler> {
  /**
   * Queried per get(), never at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_MessageHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * No handler is kept, so every call reaches the module method.
   */
  @Override
  public MessagesRequestHandler get() {
    return messageHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_MessageHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_MessageHandlerFactory(networkComponentProvider);
  }

  /**
   * Null from the module raises NullPointerException; this static form serves callers already
   * holding a component.
   */
  public static MessagesRequestHandler messageHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.messageHandler(networkComponent));
  }
}
