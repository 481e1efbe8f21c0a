/*
 * Sets TicketListFragment's view model factory, of the
 * TicketViewModelModule.TicketListViewModelFactory type, and its MobileShopSession from two
 * providers. injectMembers asks the factory provider first and the session provider second,
 * assigning each result straight to the fragment field. The static setters let a component fill
 * one field alone.
 */
package de.rendavia.mticket.fragment.ticketlist;

import dagger.MembersInjector;

import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

public final class TicketListFragment_MembersInjector implements MembersInjector<TicketListFragment> {
  private final Provider<TicketViewModelModule.TicketListViewModelFactory> viewModelFactoryProviderProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  public TicketListFragment_MembersInjector(Provider<TicketViewModelModule.TicketListViewModelFactory> viewModelFactoryProviderProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
  }

  /**
   * create just wraps the providers; no lookup happens before injectMembers runs.
   */
  public static MembersInjector<TicketListFragment> create(Provider<TicketViewModelModule.TicketListViewModelFactory> viewModelFactoryProviderProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    return new TicketListFragment_MembersInjector(viewModelFactoryProviderProvider, mobileShopSessionProvider);
  }

  @Override
  public void injectMembers(TicketListFragment instance) {
    // Each provider is asked on every call, so fragments injected one after another can get
    // different objects unless the binding is scoped.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
  }

  public static void injectViewModelFactoryProvider(TicketListFragment instance, TicketViewModelModule.TicketListViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static void injectMobileShopSession(TicketListFragment instance, MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }
}
