/*
 * Dagger member injector for CustomerDataFragment: it keeps providers of the session and of the
 * view model factory and writes what they return into the fragment's two fields. injectMembers
 * sets the session before the factory; the static setters let each field be set alone.
 */
package de.rendavia.mticket.fragment.customerdata;

import dagger.MembersInjector;

import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class CustomerDataFragment_MembersInjector implements MembersInjector<CustomerDataFragment> {
  private final Provider<MobileShopSession> mobileShopSessionProvider;

  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public CustomerDataFragment_MembersInjector(Provider<MobileShopSession> mobileShopSessionProvider, Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<CustomerDataFragment> create(Provider<MobileShopSession> mobileShopSessionProvider, Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new CustomerDataFragment_MembersInjector(mobileShopSessionProvider, viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(CustomerDataFragment instance) {
    // Both providers are asked on every injection, so each fragment instance gets the values
    // current at that moment.
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectMobileShopSession(CustomerDataFragment instance, MobileShopSession mobileShopSession) {
    // Writes the field directly, which requires it to be non-private.
    instance.mobileShopSession = mobileShopSession;
  }

  public static void injectViewModelFactoryProvider(CustomerDataFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    // Same direct write, for the view model factory field.
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
