/*
 * Supplies SyncRequestHandler instances: each get() pulls a NetworkComponent from the provider,
 * hands it to NetworkModule.Companion.synHandler and rejects a null return.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.sync.SyncRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.synHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_SynHandlerFactory implements Factory<SyncRequestHandler> {
  /**
   * Only state, consulted per get() call rather than at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_SynHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Nothing is memoized; each call reaches the module method.
   */
  @Override
  public SyncRequestHandler get() {
    return synHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_SynHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_SynHandlerFactory(networkComponentProvider);
  }

  /**
   * Throws NullPointerException on a null result; usable directly with a component in hand.
   */
  public static SyncRequestHandler synHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.synHandler(networkComponent));
  }
}
