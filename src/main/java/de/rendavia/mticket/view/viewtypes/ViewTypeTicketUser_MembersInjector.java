/*
 * Fills the two injected fields of ViewTypeTicketUser from Dagger providers, as the main
 * component's inject call needs. injectMembers takes one object from each provider and hands it to
 * the matching static setter, which writes the field directly.
 */
package de.rendavia.mticket.view.viewtypes;

import dagger.MembersInjector;

import de.rendavia.mticket.model.ticketuser.TicketUserRepositoryImpl;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class ViewTypeTicketUser_MembersInjector implements MembersInjector<ViewTypeTicketUser> {
  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<TicketUserRepositoryImpl> ticketUserRepositoryProvider;

  public ViewTypeTicketUser_MembersInjector(Provider<CoDispatchers> coDispatchersProvider, Provider<TicketUserRepositoryImpl> ticketUserRepositoryProvider) {
    this.coDispatchersProvider = coDispatchersProvider;
    this.ticketUserRepositoryProvider = ticketUserRepositoryProvider;
  }

  public static MembersInjector<ViewTypeTicketUser> create(Provider<CoDispatchers> coDispatchersProvider, Provider<TicketUserRepositoryImpl> ticketUserRepositoryProvider) {
    return new ViewTypeTicketUser_MembersInjector(coDispatchersProvider, ticketUserRepositoryProvider);
  }

  @Override
  public void injectMembers(ViewTypeTicketUser instance) {
    // Each call asks the providers again; whether the same object comes back depends on how the
    // component scopes it.
    injectCoDispatchers(instance, coDispatchersProvider.get());
    injectTicketUserRepository(instance, ticketUserRepositoryProvider.get());
  }

  /**
   * Writes the field directly, which works because Kotlin lateinit properties without a modifier
   * are public.
   */
  public static void injectCoDispatchers(ViewTypeTicketUser instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }

  public static void injectTicketUserRepository(ViewTypeTicketUser instance, TicketUserRepositoryImpl ticketUserRepository) {
    instance.ticketUserRepository = ticketUserRepository;
  }
}
