/*
 * Sets the single injected field of TicketUserEditFragment. injectMembers fetches a
 * MobileShopViewModelFactory from the stored provider and writes it through the static
 * injectViewModelFactoryProvider, which can also be called on its own.
 */
package de.rendavia.mticket.fragment.ticketuser;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class TicketUserEditFragment_MembersInjector implements MembersInjector<TicketUserEditFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public TicketUserEditFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<TicketUserEditFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new TicketUserEditFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(TicketUserEditFragment instance) {
    // This must run before the fragment's viewModel delegate is first read, because that delegate
    // reads this field.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(TicketUserEditFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
