/*
 * Supplies ProductRepositoryImpl through Dagger's Factory interface. Its two dependencies, the
 * product DAO and NetworkTimeUtils, are each held as a provider. create only stores the providers;
 * get resolves both in that order and passes them to newInstance, which calls the constructor
 * directly.
 */
package de.rendavia.mticket.buyticket.product;

import dagger.internal.Factory;

import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.model.product.BaseProductDao;

import javax.inject.Provider;

/**
 * Dagger factory of ProductRepositoryImpl, written as dagger-compiler writes it.
 */
public final class ProductRepositoryImpl_Factory implements Factory<ProductRepositoryImpl> {
  private final Provider<BaseProductDao> productDaoProvider;
  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  public ProductRepositoryImpl_Factory(Provider<BaseProductDao> productDaoProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    this.productDaoProvider = productDaoProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
  }

  @Override
  public ProductRepositoryImpl get() {
    // Each call builds a new repository from whatever the two providers return at that moment.
    return newInstance(productDaoProvider.get(), networkTimeUtilsProvider.get());
  }

  public static ProductRepositoryImpl_Factory create(Provider<BaseProductDao> productDaoProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    return new ProductRepositoryImpl_Factory(productDaoProvider, networkTimeUtilsProvider);
  }

  public static ProductRepositoryImpl newInstance(BaseProductDao productDao, NetworkTimeUtils networkTimeUtils) {
    return new ProductRepositoryImpl(productDao, networkTimeUtils);
  }
}
