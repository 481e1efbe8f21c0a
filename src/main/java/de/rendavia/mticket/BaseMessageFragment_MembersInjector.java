/*
 * Sets the view-model factory field of a BaseMessageFragment. injectMembers asks the provider for
 * a value on each call and passes it to the static injector, which callers can also use directly
 * with a factory they already hold.
 */
package de.rendavia.mticket;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class BaseMessageFragment_MembersInjector implements MembersInjector<BaseMessageFragment> {
  /**
   * Not cached here: get() is called once for each injectMembers call.
   */
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public BaseMessageFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<BaseMessageFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new BaseMessageFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(BaseMessageFragment instance) {
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(BaseMessageFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
