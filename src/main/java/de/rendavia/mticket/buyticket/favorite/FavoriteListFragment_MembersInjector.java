/*
 * Sets FavoriteListFragment's one injected field, the view model factory. injectMembers pulls a
 * factory from the provider each time and assigns it through the static
 * injectViewModelFactoryProvider. Component code can also call that method with a factory it
 * already has. The field must be set before onViewCreated reads it.
 */
package de.rendavia.mticket.buyticket.favorite;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class FavoriteListFragment_MembersInjector implements MembersInjector<FavoriteListFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public FavoriteListFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<FavoriteListFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new FavoriteListFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(FavoriteListFragment instance) {
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(FavoriteListFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
