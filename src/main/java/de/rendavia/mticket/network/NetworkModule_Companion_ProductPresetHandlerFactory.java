/*
 * Produces ProductPresetsRequestHandler values by forwarding a provider-supplied NetworkComponent
 * to NetworkModule.Companion.productPresetHandler and guarding the return against null.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.productPresets.ProductPresetsRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.productPresetHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_ProductPresetHandlerFactory implements Factory<ProductPresetsRequestHandler> {
  /**
   * Consulted on every get(), so the component is obtained only when a handler is requested.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_ProductPresetHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * No result is cached here; each call reaches the module method.
   */
  @Override
  public ProductPresetsRequestHandler get() {
    return productPresetHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_ProductPresetHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_ProductPresetHandlerFactory(networkComponentProvider);
  }

  /**
   * Null from the module surfaces as NullPointerException; this static form also serves callers
   * with a component in hand.
   */
  public static ProductPresetsRequestHandler productPresetHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.productPresetHandler(networkComponent));
  }
}
