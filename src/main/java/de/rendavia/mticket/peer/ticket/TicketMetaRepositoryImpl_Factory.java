/*
 * Builds TicketMetaRepositoryImpl instances for Dagger from three providers: the DAO, the
 * dispatchers and the time provider. get asks each provider for a value on every call and passes
 * the values to newInstance, so it yields a new repository each time. create and newInstance let
 * other wiring code obtain the factory or build an instance directly.
 */
package de.rendavia.mticket.peer.ticket;

import dagger.internal.Factory;

import de.rendavia.mticket.utils.CoDispatchers;
import de.rendavia.mticket.utils.TimeProviderImpl;

import javax.inject.Provider;

/**
 * Dagger factory of TicketMetaRepositoryImpl, written as dagger-compiler writes it.
 */
public final class TicketMetaRepositoryImpl_Factory implements Factory<TicketMetaRepositoryImpl> {
  private final Provider<TicketMetaDao> ticketMetaDaoProvider;
  private final Provider<CoDispatchers> coDispatchersProvider;
  private final Provider<TimeProviderImpl> timeProviderProvider;

  public TicketMetaRepositoryImpl_Factory(Provider<TicketMetaDao> ticketMetaDaoProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<TimeProviderImpl> timeProviderProvider) {
    this.ticketMetaDaoProvider = ticketMetaDaoProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.timeProviderProvider = timeProviderProvider;
  }

  @Override
  public TicketMetaRepositoryImpl get() {
    // Provider values are fetched in constructor order: DAO, dispatchers, time provider.
    return newInstance(ticketMetaDaoProvider.get(), coDispatchersProvider.get(), timeProviderProvider.get());
  }

  public static TicketMetaRepositoryImpl_Factory create(Provider<TicketMetaDao> ticketMetaDaoProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<TimeProviderImpl> timeProviderProvider) {
    return new TicketMetaRepositoryImpl_Factory(ticketMetaDaoProvider, coDispatchersProvider, timeProviderProvider);
  }

  public static TicketMetaRepositoryImpl newInstance(TicketMetaDao ticketMetaDao, CoDispatchers coDispatchers, TimeProviderImpl timeProvider) {
    return new TicketMetaRepositoryImpl(ticketMetaDao, coDispatchers, timeProvider);
  }
}
