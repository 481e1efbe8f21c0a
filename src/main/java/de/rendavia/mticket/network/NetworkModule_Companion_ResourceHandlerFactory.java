/*
 * Hands out ResourceRequestHandler instances: get() takes a NetworkComponent from the stored
 * provider, passes it to NetworkModule.Companion.resourceHandler and null-checks what comes back.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.resource.ResourceRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.resourceHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_ResourceHandlerFactory implements Factory<ResourceRequestHandler> {
  /**
   * Sole state, queried per get() call rather than at construction.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_ResourceHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Each call repeats the lookup and the module call; nothing is stored.
   */
  @Override
  public ResourceRequestHandler get() {
    return resourceHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_ResourceHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_ResourceHandlerFactory(networkComponentProvider);
  }

  /**
   * Raises NullPointerException when the module yields null, so injection never receives null.
   */
  public static ResourceRequestHandler resourceHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.resourceHandler(networkComponent));
  }
}
