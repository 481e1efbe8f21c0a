/*
 * Dagger member injector for CreditListFragment: it keeps a provider of MobileShopViewModelFactory
 * and, on each injection, writes the provider's current instance into the fragment's lateinit
 * field.
 */
package de.rendavia.mticket.fragment.credit;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class CreditListFragment_MembersInjector implements MembersInjector<CreditListFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public CreditListFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<CreditListFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new CreditListFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(CreditListFragment instance) {
    // Asked once per injection, so each fragment gets its own lookup.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(CreditListFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    // Assigns the field directly rather than through a setter, which is why the property stays
    // non-private.
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
