/*
 * Holds a provider for the shop view-model factory. When Dagger injects a TConnectBrowserFragment,
 * the injector takes one factory from that provider and writes it into the fragment's
 * viewModelFactoryProvider field; the static inject method lets a caller assign a factory it
 * already holds.
 */
package de.rendavia.mticket.fragment.web.tconnect;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelSavedStateHandleFactory;

import javax.inject.Provider;

public final class TConnectBrowserFragment_MembersInjector implements MembersInjector<TConnectBrowserFragment> {
  private final Provider<MobileShopViewModelSavedStateHandleFactory.Factory> viewModelFactoryProvider;

  public TConnectBrowserFragment_MembersInjector(
      Provider<MobileShopViewModelSavedStateHandleFactory.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<TConnectBrowserFragment> create(
      Provider<MobileShopViewModelSavedStateHandleFactory.Factory> viewModelFactoryProvider) {
    return new TConnectBrowserFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(TConnectBrowserFragment instance) {
    // The provider is asked again on every injectMembers call, so each injected fragment gets
    // whatever the provider returns at that moment.
    injectViewModelFactoryProvider(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactoryProvider(TConnectBrowserFragment instance,
      MobileShopViewModelSavedStateHandleFactory.Factory viewModelFactoryProvider) {
    // The field is written directly rather than through a setter, so it must stay visible from
    // this package.
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
