/*
 * Builds FillCategoryTreeWithProductsUseCaseImpl for Dagger from providers of its three
 * dependencies. The constructor and create only store the providers. Each get() call asks every
 * provider once and passes the results to newInstance, so every call returns a new use case.
 * Whether the repositories and the time utility are shared between those use cases depends on the
 * providers' own scoping. newInstance builds the object straight from dependencies that are
 * already at hand, without any provider.
 */
package de.rendavia.mticket.buyticket.productlist;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.category.CategoryRepository;
import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.common.NetworkTimeUtils;

import javax.inject.Provider;

/**
 * Dagger factory of FillCategoryTreeWithProductsUseCaseImpl, written as dagger-compiler writes it.
 */
public final class FillCategoryTreeWithProductsUseCaseImpl_Factory implements Factory<FillCategoryTreeWithProductsUseCaseImpl> {
  private final Provider<CategoryRepository> categoryRepositoryProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  /**
   * The providers are only kept here, so no dependency is resolved before the first get() call.
   */
  public FillCategoryTreeWithProductsUseCaseImpl_Factory(Provider<CategoryRepository> categoryRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    this.categoryRepositoryProvider = categoryRepositoryProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
  }

  @Override
  public FillCategoryTreeWithProductsUseCaseImpl get() {
    // The arguments follow the constructor's order: category repository, product repository,
    // network time utility.
    return newInstance(categoryRepositoryProvider.get(), productRepositoryProvider.get(), networkTimeUtilsProvider.get());
  }

  public static FillCategoryTreeWithProductsUseCaseImpl_Factory create(Provider<CategoryRepository> categoryRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    return new FillCategoryTreeWithProductsUseCaseImpl_Factory(categoryRepositoryProvider, productRepositoryProvider, networkTimeUtilsProvider);
  }

  public static FillCategoryTreeWithProductsUseCaseImpl newInstance(CategoryRepository categoryRepository, ProductRepository productRepository, NetworkTimeUtils networkTimeUtils) {
    return new FillCategoryTreeWithProductsUseCaseImpl(categoryRepository, productRepository, networkTimeUtils);
  }
}
