/*
 * Fills the two injected fields of TicketMetaRepositoryWrapperImpl. injectMembers takes one value
 * from each provider, repository first and dispatchers second, and writes the values into the
 * lateinit fields through the static inject methods. Those static methods can also set a single
 * field on their own.
 */
package de.rendavia.mticket.peer.ticket;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class TicketMetaRepositoryWrapperImpl_MembersInjector implements MembersInjector<TicketMetaRepositoryWrapperImpl> {
  private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public TicketMetaRepositoryWrapperImpl_MembersInjector(Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<TicketMetaRepositoryWrapperImpl> create(Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new TicketMetaRepositoryWrapperImpl_MembersInjector(ticketMetaRepositoryProvider, coDispatchersProvider);
  }

  @Override
  public void injectMembers(TicketMetaRepositoryWrapperImpl instance) {
    // Each injection takes a new get from its provider; whether two instances share a value
    // depends on the provider.
    injectTicketMetaRepository(instance, ticketMetaRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  public static void injectTicketMetaRepository(TicketMetaRepositoryWrapperImpl instance, TicketMetaRepository ticketMetaRepository) {
    // Assigns the Kotlin lateinit property's backing field directly, which Java can do because a
    // lateinit property exposes its field.
    instance.ticketMetaRepository = ticketMetaRepository;
  }

  public static void injectCoDispatchers(TicketMetaRepositoryWrapperImpl instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
