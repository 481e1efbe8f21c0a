/*
 * Sets the view model factory and favourite manager factory fields of an ExternalProductFragment
 * after it is created. injectMembers takes one value from each provider and hands it to the
 * matching static setter, which assigns the field directly. Both fields are lateinit in the
 * fragment, so reading either one before injection runs throws.
 */
package de.rendavia.mticket.buyticket.product;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class ExternalProductFragment_MembersInjector implements MembersInjector<ExternalProductFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  private final Provider<FavoriteManager.Factory> favoriteManagerFactoryProvider;

  public ExternalProductFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider, Provider<FavoriteManager.Factory> favoriteManagerFactoryProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
    this.favoriteManagerFactoryProvider = favoriteManagerFactoryProvider;
  }

  public static MembersInjector<ExternalProductFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider, Provider<FavoriteManager.Factory> favoriteManagerFactoryProvider) {
    return new ExternalProductFragment_MembersInjector(viewModelFactoryProviderProvider, favoriteManagerFactoryProvider);
  }

  @Override
  public void injectMembers(ExternalProductFragment instance) {
    // The view model factory must be set before the fragment's viewModel property is first read.
    // The viewModels delegate is lazy and asks for the factory only on that first access.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
    injectFavoriteManagerFactory(instance, favoriteManagerFactoryProvider.get());
  }

  public static void injectViewModelFactoryProvider(ExternalProductFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static void injectFavoriteManagerFactory(ExternalProductFragment instance, FavoriteManager.Factory favoriteManagerFactory) {
    instance.favoriteManagerFactory = favoriteManagerFactory;
  }
}
