/*
 * Sets the single view model factory field of a TConnectClientListFragment. injectMembers resolves
 * the provider at call time and passes the result to the static helper.
 */
package de.rendavia.mticket.fragment.tconnect;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class TConnectClientListFragment_MembersInjector
    implements MembersInjector<TConnectClientListFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProvider;

  public TConnectClientListFragment_MembersInjector(
      Provider<MobileShopViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<TConnectClientListFragment> create(
      Provider<MobileShopViewModelFactory> viewModelFactoryProvider) {
    return new TConnectClientListFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(TConnectClientListFragment instance) {
    // get() is called on every injection, not once when this injector is built.
    injectViewModelFactoryProvider(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactoryProvider(TConnectClientListFragment instance,
      MobileShopViewModelFactory viewModelFactoryProvider) {
    // Assigns the resolved factory itself to the fragment field named viewModelFactoryProvider,
    // which must be reachable from this package.
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
