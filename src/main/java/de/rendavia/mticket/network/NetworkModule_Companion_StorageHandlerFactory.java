/*
 * Provides StorageRequestHandler objects by resolving a NetworkComponent through the provider and
 * delegating to NetworkModule.Companion.storageHandler, with the result checked for null.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.customer.storage.StorageRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.storageHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_StorageHandlerFactory implements Factory<StorageRequestHandler> {
  /**
   * Read at each get(), never at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_StorageHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Keeps no handler, so every call runs the module method again.
   */
  @Override
  public StorageRequestHandler get() {
    return storageHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_StorageHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_StorageHandlerFactory(networkComponentProvider);
  }

  /**
   * A null from the module becomes NullPointerException; callable directly when a component
   * already exists.
   */
  public static StorageRequestHandler storageHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.storageHandler(networkComponent));
  }
}
