/*
 * Implements the assisted factory by delegating to BackendListViewModel_Factory with the key it is
 * given. Both static creators wrap one new instance in InstanceFactory, so every get() on the
 * returned provider hands out that same instance; they differ only in the provider type returned.
 */
package de.rendavia.mticket.fragment.backend;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class BackendListViewModelModule_BackendListViewModelFactory_Impl implements BackendListViewModelModule.BackendListViewModelFactory {
  private final BackendListViewModel_Factory delegateFactory;

  BackendListViewModelModule_BackendListViewModelFactory_Impl(BackendListViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public BackendListViewModel create(String activeBackendKey) {
    // A null key is forwarded unchanged.
    return delegateFactory.get(activeBackendKey);
  }

  public static Provider<BackendListViewModelModule.BackendListViewModelFactory> create(
      BackendListViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new BackendListViewModelModule_BackendListViewModelFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<BackendListViewModelModule.BackendListViewModelFactory> createFactoryProvider(
      BackendListViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new BackendListViewModelModule_BackendListViewModelFactory_Impl(delegateFactory));
  }
}
