package de.rendavia.mticket.fragment.ticketuser;

import dagger.internal.Factory;

import de.rendavia.mticket.model.ticketuser.TicketUserRepositoryImpl;

import javax.inject.Provider;

/**
 * Dagger factory of TicketUserListViewModel, written as dagger-compiler writes it.
 */
public final class TicketUserListViewModel_Factory implements Factory<TicketUserListViewModel> {
  private final Provider<TicketUserRepositoryImpl> ticketUserRepositoryProvider;

  public TicketUserListViewModel_Factory(Provider<TicketUserRepositoryImpl> ticketUserRepositoryProvider) {
    this.ticketUserRepositoryProvider = ticketUserRepositoryProvider;
  }

  @Override
  public TicketUserListViewModel get() {
    return newInstance(ticketUserRepositoryProvider.get());
  }

  public static TicketUserListViewModel_Factory create(Provider<TicketUserRepositoryImpl> ticketUserRepositoryProvider) {
    return new TicketUserListViewModel_Factory(ticketUserRepositoryProvider);
  }

  public static TicketUserListViewModel newInstance(TicketUserRepositoryImpl ticketUserRepository) {
    return new TicketUserListViewModel(ticketUserRepository);
  }
}
