/*
 * Serves the injected TicketListViewModelFactory by handing each create call, with its tab id, to
 * a TicketListViewModel_Factory held for the object's lifetime.
 */
package de.rendavia.mticket.fragment.ticketlist;

import androidx.annotation.NonNull;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class TicketViewModelModule_TicketListViewModelFactory_Impl implements TicketViewModelModule.TicketListViewModelFactory {
  private final TicketListViewModel_Factory delegateFactory;

  TicketViewModelModule_TicketListViewModelFactory_Impl(TicketListViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @NonNull
  @Override
  public TicketListViewModel create(@NonNull TicketListTabId tabId) {
    // Returns whatever the delegate builds for the given tab; nothing is cached here, so each call
    // may produce a new view model.
    return delegateFactory.get(tabId);
  }

  /**
   * Wraps one new instance in InstanceFactory, so the provider returns that same object on every
   * get; createFactoryProvider differs only in its return type.
   */
  public static Provider<TicketViewModelModule.TicketListViewModelFactory> create(
      TicketListViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new TicketViewModelModule_TicketListViewModelFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<TicketViewModelModule.TicketListViewModelFactory> createFactoryProvider(
      TicketListViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new TicketViewModelModule_TicketListViewModelFactory_Impl(delegateFactory));
  }
}
