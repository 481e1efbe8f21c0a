/*
 * Sets the view model factory field of AccountDeletionFragment from a provider that is asked once
 * per injectMembers call. The static injectViewModelFactoryProvider writes the field directly and
 * can be called on its own.
 */
package de.rendavia.mticket.fragment.deleteaccount;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class AccountDeletionFragment_MembersInjector implements MembersInjector<AccountDeletionFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public AccountDeletionFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<AccountDeletionFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new AccountDeletionFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(AccountDeletionFragment instance) {
    // This is a new lookup on each call, so a fragment injected again gets whatever the provider
    // returns then.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(AccountDeletionFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
