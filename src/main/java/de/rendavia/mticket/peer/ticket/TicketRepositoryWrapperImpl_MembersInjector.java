/*
 * Fills the two injected fields of TicketRepositoryWrapperImpl. injectMembers takes one value from
 * each provider and writes the values into the lateinit fields through the static inject methods.
 * Those static methods can also set a single field on their own.
 */
package de.rendavia.mticket.peer.ticket;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class TicketRepositoryWrapperImpl_MembersInjector implements MembersInjector<TicketRepositoryWrapperImpl> {
  private final Provider<TicketRepository> ticketRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public TicketRepositoryWrapperImpl_MembersInjector(Provider<TicketRepository> ticketRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.ticketRepositoryProvider = ticketRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<TicketRepositoryWrapperImpl> create(Provider<TicketRepository> ticketRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new TicketRepositoryWrapperImpl_MembersInjector(ticketRepositoryProvider, coDispatchersProvider);
  }

  @Override
  public void injectMembers(TicketRepositoryWrapperImpl instance) {
    // The repository is injected before the dispatchers, both through the static methods below.
    injectTicketRepository(instance, ticketRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  public static void injectTicketRepository(TicketRepositoryWrapperImpl instance, TicketRepository ticketRepository) {
    // Writes the lateinit backing field directly, so the property counts as initialized from here
    // on.
    instance.ticketRepository = ticketRepository;
  }

  public static void injectCoDispatchers(TicketRepositoryWrapperImpl instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
