/*
 * Adapts TicketViewModel_Factory to the TicketViewModel.Factory interface, so callers create a
 * view model by passing only a SavedStateHandle, and create forwards it to the delegate's get.
 * Both static methods wrap one new adapter in InstanceFactory, which returns that same adapter on
 * every provider call.
 */
package de.rendavia.mobility.ticket.ui.common;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class TicketViewModel_Factory_Impl implements TicketViewModel.Factory {
  private final TicketViewModel_Factory delegateFactory;

  TicketViewModel_Factory_Impl(TicketViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public TicketViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<TicketViewModel.Factory> create(
      TicketViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new TicketViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<TicketViewModel.Factory> createFactoryProvider(
      TicketViewModel_Factory delegateFactory) {
    return InstanceFactory
        .create(new TicketViewModel_Factory_Impl(delegateFactory));
  }
}
