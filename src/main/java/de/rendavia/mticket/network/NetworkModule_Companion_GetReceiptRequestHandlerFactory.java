/*
 * Hands out ReceiptRequestHandler instances by forwarding a provider-supplied NetworkComponent to
 * NetworkModule.Companion.getReceiptRequestHandler and rejecting a null return.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.receipt.ReceiptRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getReceiptRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetReceiptRequestHandlerFactory implements Factory<ReceiptRequestHandler> {
  /**
   * Consulted lazily, once per get() call, so the component is resolved only when a handler is
   * requested.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetReceiptRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Keeps no handler, so each call repeats both the lookup and the module call.
   */
  @Override
  public ReceiptRequestHandler get() {
    return getReceiptRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetReceiptRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetReceiptRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * Throws NullPointerException when the module yields null; callable directly when a component is
   * already in hand.
   */
  public static ReceiptRequestHandler getReceiptRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getReceiptRequestHandler(networkComponent));
  }
}
