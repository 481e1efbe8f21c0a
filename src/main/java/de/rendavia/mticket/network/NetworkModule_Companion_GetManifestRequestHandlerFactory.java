/*
 * Supplies ManifestRequestHandler values by resolving a NetworkComponent through the provider and
 * delegating to NetworkModule.Companion.getManifestRequestHandler, with the return checked for
 * null.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.manifest.ManifestRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getManifestRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetManifestRequestHandlerFactory implements Factory<ManifestRequestHandler> {
  /**
   * The single dependency, consulted on every get() so the component is obtained only when a
   * handler is asked for.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetManifestRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * No result is cached in this class; each call reaches the module method.
   */
  @Override
  public ManifestRequestHandler get() {
    return getManifestRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetManifestRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetManifestRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * A null from the module becomes NullPointerException instead of being injected.
   */
  public static ManifestRequestHandler getManifestRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getManifestRequestHandler(networkComponent));
  }
}
