/*
 * Gives a cart fragment its view model factory. create wraps a provider, and injectMembers takes
 * one Factory from that provider on each call. It passes the Factory to the static
 * injectViewModelFactoryProvider, which writes the fragment's field directly. Callers that already
 * hold a Factory can call that static method themselves without going through a provider.
 */
package de.rendavia.mticket;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelSavedStateHandleFactory;

import javax.inject.Provider;

public final class BaseCartFragment_MembersInjector implements MembersInjector<BaseCartFragment> {
  private final Provider<MobileShopViewModelSavedStateHandleFactory.Factory> viewModelFactoryProviderProvider;

  public BaseCartFragment_MembersInjector(Provider<MobileShopViewModelSavedStateHandleFactory.Factory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<BaseCartFragment> create(Provider<MobileShopViewModelSavedStateHandleFactory.Factory> viewModelFactoryProviderProvider) {
    return new BaseCartFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(BaseCartFragment instance) {
    // The provider is asked again for every fragment injected, so whether two fragments share a
    // Factory depends on the provider's binding.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(BaseCartFragment instance, MobileShopViewModelSavedStateHandleFactory.Factory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
