/*
 * Injects LocationFragment's MobileShopViewModelFactory field. injectMembers asks the provider on
 * each call and stores the result through injectViewModelFactoryProvider, which assigns the field
 * directly. The fragment requests injection in onAttach, which must happen before its viewModels
 * delegate reads the factory.
 */
package de.rendavia.mticket.fragment.location;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class LocationFragment_MembersInjector implements MembersInjector<LocationFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public LocationFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<LocationFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new LocationFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(LocationFragment instance) {
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(LocationFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
