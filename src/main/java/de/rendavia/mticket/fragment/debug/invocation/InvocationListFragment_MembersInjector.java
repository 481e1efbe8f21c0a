/*
 * Dagger member injector for InvocationListFragment: it keeps one provider of
 * MobileShopViewModelFactory and writes the value that provider returns into the fragment's field
 * on each injection.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class InvocationListFragment_MembersInjector implements MembersInjector<InvocationListFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public InvocationListFragment_MembersInjector(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<InvocationListFragment> create(Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new InvocationListFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(InvocationListFragment instance) {
    // The provider is asked anew each time, so each fragment instance is injected separately.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(InvocationListFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    // Writes the lateinit backing field directly, so the property must not be private.
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
