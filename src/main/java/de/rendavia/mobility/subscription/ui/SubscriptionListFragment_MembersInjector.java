/*
 * Sets the viewModelFactoryFactory field of a SubscriptionListFragment. Each injectMembers call
 * takes a fresh value from the provider and assigns it through the static
 * injectViewModelFactoryFactory. Because the assignment is a direct field write, the field must
 * not be private.
 */
package de.rendavia.mobility.subscription.ui;

import dagger.MembersInjector;

import de.rendavia.mobility.core.ui.ViewModelFactory;

import javax.inject.Provider;

public final class SubscriptionListFragment_MembersInjector implements MembersInjector<SubscriptionListFragment> {
  private final Provider<ViewModelFactory.Factory> viewModelFactoryFactoryProvider;

  public SubscriptionListFragment_MembersInjector(Provider<ViewModelFactory.Factory> viewModelFactoryFactoryProvider) {
    this.viewModelFactoryFactoryProvider = viewModelFactoryFactoryProvider;
  }

  public static MembersInjector<SubscriptionListFragment> create(Provider<ViewModelFactory.Factory> viewModelFactoryFactoryProvider) {
    return new SubscriptionListFragment_MembersInjector(viewModelFactoryFactoryProvider);
  }

  @Override
  public void injectMembers(SubscriptionListFragment instance) {
    injectViewModelFactoryFactory(instance, viewModelFactoryFactoryProvider.get());
  }

  /**
   * Static entry point that writes the field with a factory the caller already holds.
   */
  public static void injectViewModelFactoryFactory(SubscriptionListFragment instance, ViewModelFactory.Factory viewModelFactoryFactory) {
    instance.viewModelFactoryFactory = viewModelFactoryFactory;
  }
}
