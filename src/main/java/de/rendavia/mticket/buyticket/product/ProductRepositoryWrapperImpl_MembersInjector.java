/*
 * Sets the two lateinit fields of a ProductRepositoryWrapperImpl, its coroutine dispatchers and
 * its product repository, from stored providers. injectMembers resolves each provider once and
 * assigns the field directly through a static method. Each static method can also be used alone to
 * set one field.
 */
package de.rendavia.mticket.buyticket.product;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class ProductRepositoryWrapperImpl_MembersInjector implements MembersInjector<ProductRepositoryWrapperImpl> {
  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  public ProductRepositoryWrapperImpl_MembersInjector(Provider<CoDispatchers> coDispatchersProvider, Provider<ProductRepository> productRepositoryProvider) {
    this.coDispatchersProvider = coDispatchersProvider;
    this.productRepositoryProvider = productRepositoryProvider;
  }

  public static MembersInjector<ProductRepositoryWrapperImpl> create(Provider<CoDispatchers> coDispatchersProvider, Provider<ProductRepository> productRepositoryProvider) {
    return new ProductRepositoryWrapperImpl_MembersInjector(coDispatchersProvider, productRepositoryProvider);
  }

  @Override
  public void injectMembers(ProductRepositoryWrapperImpl instance) {
    // load needs both fields: the dispatchers to start and finish each query, and the repository
    // to run it. If either is left unset, the wrapper's methods fail on an uninitialised lateinit
    // property.
    injectCoDispatchers(instance, coDispatchersProvider.get());
    injectProductRepository(instance, productRepositoryProvider.get());
  }

  public static void injectCoDispatchers(ProductRepositoryWrapperImpl instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }

  public static void injectProductRepository(ProductRepositoryWrapperImpl instance, ProductRepository productRepository) {
    instance.productRepository = productRepository;
  }
}
