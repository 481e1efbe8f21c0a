/*
 * Produces TicketRequestHandler objects by resolving a NetworkComponent through the provider and
 * delegating to NetworkModule.Companion.getTicketRequestHandler, with a null check on the return.
 */
package de.rendavia.mticket.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mobileservice.component.NetworkComponent;
import de.rendavia.mobileservice.ticket.TicketRequestHandler;
import javax.inject.Provider;

/**
 * Dagger factory of NetworkModule.getTicketRequestHandler, written as dagger-compiler writes it.
 */
public final class NetworkModule_Companion_GetTicketRequestHandlerFactory implements Factory<TicketRequestHandler> {
  /**
   * Sole dependency, read at each get() so the component is fetched only on demand.
   */
  private final Provider<NetworkComponent> networkComponentProvider;

  public NetworkModule_Companion_GetTicketRequestHandlerFactory(Provider<NetworkComponent> networkComponentProvider) {
    this.networkComponentProvider = networkComponentProvider;
  }

  /**
   * Results are not cached; two calls invoke the module method twice.
   */
  @Override
  public TicketRequestHandler get() {
    return getTicketRequestHandler(networkComponentProvider.get());
  }

  public static NetworkModule_Companion_GetTicketRequestHandlerFactory create(Provider<NetworkComponent> networkComponentProvider) {
    return new NetworkModule_Companion_GetTicketRequestHandlerFactory(networkComponentProvider);
  }

  /**
   * Throws NullPointerException on a null return; usable directly when a component is already
   * available.
   */
  public static TicketRequestHandler getTicketRequestHandler(NetworkComponent networkComponent) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.getTicketRequestHandler(networkComponent));
  }
}
