/*
 * Sets the two injected fields of TicketUserListFragment, the view-model factory and then the
 * session. injectMembers fetches each value from its stored provider and writes it through the
 * matching static inject method; each method can also be called alone.
 */
package de.rendavia.mticket.fragment.ticketuser;

import dagger.MembersInjector;

import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class TicketUserListFragment_MembersInjector implements MembersInjector<TicketUserListFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  public TicketUserListFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
  }

  public static MembersInjector<TicketUserListFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    return new TicketUserListFragment_MembersInjector(viewModelFactoryProviderProvider, mobileShopSessionProvider);
  }

  @Override
  public void injectMembers(TicketUserListFragment instance) {
    // The factory has to be in place before the fragment's lazy viewModel delegate is first read.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
    // Each provider's get runs once per injectMembers call, and this class does no caching.
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
  }

  public static void injectViewModelFactoryProvider(TicketUserListFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static void injectMobileShopSession(TicketUserListFragment instance, MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }
}
