/*
 * Fills the vmFactoryFactory field of a ProductListFragment that already exists. injectMembers
 * takes one value from the provider on each call and writes it through injectVmFactoryFactory. A
 * caller that already holds a factory can call injectVmFactoryFactory directly.
 */
package de.rendavia.mticket.buyticket.productlist;

import dagger.MembersInjector;

import de.rendavia.mticket.viewmodels.MobileShopViewModelSavedStateHandleFactory;

import javax.inject.Provider;

public final class ProductListFragment_MembersInjector implements MembersInjector<ProductListFragment> {
  private final Provider<MobileShopViewModelSavedStateHandleFactory.Factory> vmFactoryFactoryProvider;

  public ProductListFragment_MembersInjector(Provider<MobileShopViewModelSavedStateHandleFactory.Factory> vmFactoryFactoryProvider) {
    this.vmFactoryFactoryProvider = vmFactoryFactoryProvider;
  }

  public static MembersInjector<ProductListFragment> create(Provider<MobileShopViewModelSavedStateHandleFactory.Factory> vmFactoryFactoryProvider) {
    return new ProductListFragment_MembersInjector(vmFactoryFactoryProvider);
  }

  @Override
  public void injectMembers(ProductListFragment instance) {
    injectVmFactoryFactory(instance, vmFactoryFactoryProvider.get());
  }

  public static void injectVmFactoryFactory(ProductListFragment instance, MobileShopViewModelSavedStateHandleFactory.Factory vmFactoryFactory) {
    // This is a direct field write from the same package, so the field cannot be private. Each
    // injectMembers call overwrites it.
    instance.vmFactoryFactory = vmFactoryFactory;
  }
}
