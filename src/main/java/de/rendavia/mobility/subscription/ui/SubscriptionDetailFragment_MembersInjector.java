/*
 * Fills the viewModelFactoryFactory field of a SubscriptionDetailFragment. injectMembers asks the
 * provider for a ViewModelFactory.Factory on each call and passes it to the static
 * injectViewModelFactoryFactory, which writes the field directly. The field therefore has to be
 * accessible from this package.
 */
package de.rendavia.mobility.subscription.ui;

import dagger.MembersInjector;

import de.rendavia.mobility.core.ui.ViewModelFactory;

import javax.inject.Provider;

public final class SubscriptionDetailFragment_MembersInjector implements MembersInjector<SubscriptionDetailFragment> {
  private final Provider<ViewModelFactory.Factory> viewModelFactoryFactoryProvider;

  public SubscriptionDetailFragment_MembersInjector(Provider<ViewModelFactory.Factory> viewModelFactoryFactoryProvider) {
    this.viewModelFactoryFactoryProvider = viewModelFactoryFactoryProvider;
  }

  public static MembersInjector<SubscriptionDetailFragment> create(Provider<ViewModelFactory.Factory> viewModelFactoryFactoryProvider) {
    return new SubscriptionDetailFragment_MembersInjector(viewModelFactoryFactoryProvider);
  }

  @Override
  public void injectMembers(SubscriptionDetailFragment instance) {
    injectViewModelFactoryFactory(instance, viewModelFactoryFactoryProvider.get());
  }

  /**
   * Public and static, so a component can set the field without holding an injector instance.
   */
  public static void injectViewModelFactoryFactory(SubscriptionDetailFragment instance, ViewModelFactory.Factory viewModelFactoryFactory) {
    instance.viewModelFactoryFactory = viewModelFactoryFactory;
  }
}
