/*
 * Dagger member injector for BackendListFragment: it holds a provider of the view model's assisted
 * factory and writes the instance that provider returns into the fragment's field.
 */
package de.rendavia.mticket.fragment.backend;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BackendListFragment_MembersInjector implements MembersInjector<BackendListFragment> {
  private final Provider<BackendListViewModelModule.BackendListViewModelFactory> viewModelFactoryProviderProvider;

  public BackendListFragment_MembersInjector(Provider<BackendListViewModelModule.BackendListViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<BackendListFragment> create(Provider<BackendListViewModelModule.BackendListViewModelFactory> viewModelFactoryProviderProvider) {
    return new BackendListFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(BackendListFragment instance) {
    // The provider is asked anew on each injection, so each fragment instance gets whatever it
    // returns at that moment.
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(BackendListFragment instance, BackendListViewModelModule.BackendListViewModelFactory viewModelFactoryProvider) {
    // Writes the lateinit property directly, so the property must stay non-private for this static
    // setter to reach it.
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
