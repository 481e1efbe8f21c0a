/*
 * A Dagger Factory for TicketUserEditViewModel. Each get call reads the repository and dispatchers
 * from their providers and builds a separate view model through newInstance. create and the
 * constructor only store the two providers.
 */
package de.rendavia.mticket.fragment.ticketuser;

import dagger.internal.Factory;

import de.rendavia.mticket.model.ticketuser.TicketUserRepository;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of TicketUserEditViewModel, written as dagger-compiler writes it.
 */
public final class TicketUserEditViewModel_Factory implements Factory<TicketUserEditViewModel> {
  private final Provider<TicketUserRepository> ticketUserRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public TicketUserEditViewModel_Factory(Provider<TicketUserRepository> ticketUserRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.ticketUserRepositoryProvider = ticketUserRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  @Override
  public TicketUserEditViewModel get() {
    // The providers are read at each get, not when the factory is built, so every view model
    // receives whatever the bindings supply at that moment.
    return newInstance(ticketUserRepositoryProvider.get(), coDispatchersProvider.get());
  }

  public static TicketUserEditViewModel_Factory create(Provider<TicketUserRepository> ticketUserRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new TicketUserEditViewModel_Factory(ticketUserRepositoryProvider, coDispatchersProvider);
  }

  public static TicketUserEditViewModel newInstance(TicketUserRepository ticketUserRepository, CoDispatchers coDispatchers) {
    return new TicketUserEditViewModel(ticketUserRepository, coDispatchers);
  }
}
