/*
 * Sets the two lateinit fields of a ProductPresetRepositoryWrapper: the preset repository and the
 * coroutine dispatchers. The wrapper asks the main component to inject it in its init block. Its
 * all getter reads both fields, so it needs both set before it is used.
 */
package de.rendavia.mticket.buyticket.product;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class ProductPresetRepositoryWrapper_MembersInjector implements MembersInjector<ProductPresetRepositoryWrapper> {
  private final Provider<ProductPresetRepository> productPresetRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public ProductPresetRepositoryWrapper_MembersInjector(Provider<ProductPresetRepository> productPresetRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.productPresetRepositoryProvider = productPresetRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<ProductPresetRepositoryWrapper> create(Provider<ProductPresetRepository> productPresetRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new ProductPresetRepositoryWrapper_MembersInjector(productPresetRepositoryProvider, coDispatchersProvider);
  }

  @Override
  public void injectMembers(ProductPresetRepositoryWrapper instance) {
    // The repository is set before the dispatchers. The wrapper does not depend on this order,
    // because it reads neither field until all is called.
    injectProductPresetRepository(instance, productPresetRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  public static void injectProductPresetRepository(ProductPresetRepositoryWrapper instance, ProductPresetRepository productPresetRepository) {
    instance.productPresetRepository = productPresetRepository;
  }

  public static void injectCoDispatchers(ProductPresetRepositoryWrapper instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
