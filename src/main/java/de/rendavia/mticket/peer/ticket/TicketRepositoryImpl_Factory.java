/*
 * Builds TicketRepositoryImpl for Dagger from a DAO provider and a TicketMetaRepository provider.
 * get takes one value from each provider on every call and returns a new repository. create builds
 * the factory, and newInstance builds a repository from ready values.
 */
package de.rendavia.mticket.peer.ticket;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of TicketRepositoryImpl, written as dagger-compiler writes it.
 */
public final class TicketRepositoryImpl_Factory implements Factory<TicketRepositoryImpl> {
  private final Provider<TicketDao> ticketDaoProvider;
  private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;

  public TicketRepositoryImpl_Factory(Provider<TicketDao> ticketDaoProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider) {
    this.ticketDaoProvider = ticketDaoProvider;
    this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
  }

  @Override
  public TicketRepositoryImpl get() {
    // Order matches the constructor: DAO, then meta repository.
    return newInstance(ticketDaoProvider.get(), ticketMetaRepositoryProvider.get());
  }

  public static TicketRepositoryImpl_Factory create(Provider<TicketDao> ticketDaoProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider) {
    return new TicketRepositoryImpl_Factory(ticketDaoProvider, ticketMetaRepositoryProvider);
  }

  public static TicketRepositoryImpl newInstance(TicketDao ticketDao, TicketMetaRepository ticketMetaRepository) {
    return new TicketRepositoryImpl(ticketDao, ticketMetaRepository);
  }
}
