/*
 * Dagger member injector for DashboardFragment: it keeps providers of MobileShopSession and
 * MobileShopViewModelFactory and, on injection, writes their current values into the fragment's
 * fields, session first. The static setters can also set one field alone.
 */
package de.rendavia.mticket.fragment.dashboard;

import dagger.MembersInjector;

import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class DashboardFragment_MembersInjector implements MembersInjector<DashboardFragment> {
  private final Provider<MobileShopSession> mobileShopSessionProvider;

  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  /**
   * Only stores the providers; none is asked until injectMembers runs.
   */
  public DashboardFragment_MembersInjector(Provider<MobileShopSession> mobileShopSessionProvider, Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<DashboardFragment> create(Provider<MobileShopSession> mobileShopSessionProvider, Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new DashboardFragment_MembersInjector(mobileShopSessionProvider, viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(DashboardFragment instance) {
    // Each injection asks both providers anew, so a recreated fragment gets fresh lookups instead
    // of the old values.
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectMobileShopSession(DashboardFragment instance, MobileShopSession mobileShopSession) {
    // Assigns the field directly, so the fragment's property has to stay reachable from this
    // class.
    instance.mobileShopSession = mobileShopSession;
  }

  public static void injectViewModelFactoryProvider(DashboardFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
