/*
 * Fills the three injected fields of a TicketListPagerFragment from Dagger providers. The
 * constructor, or create, stores one provider per field. injectMembers then asks each provider for
 * a value and passes it to the matching static inject method, which writes the fragment's field
 * directly. Each static method can also be called alone to set one field, and injectMembers sets
 * them in this order: view-model factory, network time, session.
 */
package de.rendavia.mticket.fragment.ticketlist;

import dagger.MembersInjector;

import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

public final class TicketListPagerFragment_MembersInjector implements MembersInjector<TicketListPagerFragment> {
  /**
   * Supplies the value for the fragment's field named viewModelFactoryProvider, which holds a
   * TicketListViewModelFactory rather than a provider.
   */
  private final Provider<TicketViewModelModule.TicketListViewModelFactory> viewModelFactoryProviderProvider;

  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  public TicketListPagerFragment_MembersInjector(Provider<TicketViewModelModule.TicketListViewModelFactory> viewModelFactoryProviderProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
  }

  public static MembersInjector<TicketListPagerFragment> create(Provider<TicketViewModelModule.TicketListViewModelFactory> viewModelFactoryProviderProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    return new TicketListPagerFragment_MembersInjector(viewModelFactoryProviderProvider, networkTimeUtilsProvider, mobileShopSessionProvider);
  }

  @Override
  public void injectMembers(TicketListPagerFragment instance) {
    // get is called once per injectMembers call. Whether the fragment receives a shared or a fresh
    // instance depends on each provider's binding, not on this class.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
    injectNetworkTimeUtils(instance, networkTimeUtilsProvider.get());
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
  }

  public static void injectViewModelFactoryProvider(TicketListPagerFragment instance, TicketViewModelModule.TicketListViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static void injectNetworkTimeUtils(TicketListPagerFragment instance, NetworkTimeUtils networkTimeUtils) {
    instance.networkTimeUtils = networkTimeUtils;
  }

  public static void injectMobileShopSession(TicketListPagerFragment instance, MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }
}
