/*
 * Implements ProductViewModel.Factory by forwarding create(SavedStateHandle) to a
 * ProductViewModel_Factory, so the SavedStateHandle is supplied at creation time while the
 * delegate provides the other dependencies. Both static methods wrap one new instance in an
 * InstanceFactory, exposed as either a javax.inject or a Dagger Provider.
 */
package de.rendavia.mticket.buyticket.product;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProductViewModel_Factory_Impl implements ProductViewModel.Factory {
  private final ProductViewModel_Factory delegateFactory;

  ProductViewModel_Factory_Impl(ProductViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ProductViewModel create(SavedStateHandle savedStateHandle) {
    return delegateFactory.get(savedStateHandle);
  }

  public static Provider<ProductViewModel.Factory> create(ProductViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ProductViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ProductViewModel.Factory> createFactoryProvider(
      ProductViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ProductViewModel_Factory_Impl(delegateFactory));
  }
}
