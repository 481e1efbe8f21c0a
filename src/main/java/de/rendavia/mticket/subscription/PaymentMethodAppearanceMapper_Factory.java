/*
 * Builds PaymentMethodAppearanceMapper instances for injection. It holds providers for the
 * resource repository wrapper and the Coil drawable wrapper, and each get() resolves both and
 * passes them to the mapper's constructor through newInstance().
 */
package de.rendavia.mticket.subscription;

import dagger.internal.Factory;

import de.rendavia.mticket.helper.CoilDrawableWrapper;
import de.rendavia.mticket.services.resources.ResourceRepositoryWrapper;

import javax.inject.Provider;

/**
 * Dagger factory of PaymentMethodAppearanceMapper, written as dagger-compiler writes it.
 */
public final class PaymentMethodAppearanceMapper_Factory implements Factory<PaymentMethodAppearanceMapper> {
  private final Provider<ResourceRepositoryWrapper> resourceRepositoryWrapperProvider;
  private final Provider<CoilDrawableWrapper> coilDrawableWrapperProvider;

  public PaymentMethodAppearanceMapper_Factory(Provider<ResourceRepositoryWrapper> resourceRepositoryWrapperProvider, Provider<CoilDrawableWrapper> coilDrawableWrapperProvider) {
    this.resourceRepositoryWrapperProvider = resourceRepositoryWrapperProvider;
    this.coilDrawableWrapperProvider = coilDrawableWrapperProvider;
  }

  @Override
  public PaymentMethodAppearanceMapper get() {
    // A new mapper per call; the wrappers are whatever the providers return at that moment.
    return newInstance(resourceRepositoryWrapperProvider.get(), coilDrawableWrapperProvider.get());
  }

  public static PaymentMethodAppearanceMapper_Factory create(Provider<ResourceRepositoryWrapper> resourceRepositoryWrapperProvider, Provider<CoilDrawableWrapper> coilDrawableWrapperProvider) {
    return new PaymentMethodAppearanceMapper_Factory(resourceRepositoryWrapperProvider, coilDrawableWrapperProvider);
  }

  /**
   * Static so other code can build the mapper from dependencies it has already resolved, without a
   * factory instance; the argument order matches the constructor's.
   */
  public static PaymentMethodAppearanceMapper newInstance(ResourceRepositoryWrapper resourceRepositoryWrapper, CoilDrawableWrapper coilDrawableWrapper) {
    return new PaymentMethodAppearanceMapper(resourceRepositoryWrapper, coilDrawableWrapper);
  }
}
