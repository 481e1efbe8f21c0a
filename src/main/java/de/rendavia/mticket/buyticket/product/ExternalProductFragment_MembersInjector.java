package de.rendavia.mticket.buyticket.product;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class ExternalProductFragment_MembersInjector implements MembersInjector<ExternalProductFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public ExternalProductFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<ExternalProductFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new ExternalProductFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(ExternalProductFragment instance) {
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(ExternalProductFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
