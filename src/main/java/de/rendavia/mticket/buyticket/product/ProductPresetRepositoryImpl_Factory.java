/*
 * Supplies ProductPresetRepositoryImpl through Dagger's Factory interface. get resolves the
 * ProductPresetDao from the stored provider and passes it to newInstance, which calls the
 * constructor. create only wraps a provider, so nothing is resolved until get is called.
 */
package de.rendavia.mticket.buyticket.product;

import dagger.internal.Factory;

import de.rendavia.mticket.peer.product.ProductPresetDao;

import javax.inject.Provider;

/**
 * Dagger factory of ProductPresetRepositoryImpl, written as dagger-compiler writes it.
 */
public final class ProductPresetRepositoryImpl_Factory implements Factory<ProductPresetRepositoryImpl> {
  private final Provider<ProductPresetDao> productPresetDaoProvider;

  public ProductPresetRepositoryImpl_Factory(Provider<ProductPresetDao> productPresetDaoProvider) {
    this.productPresetDaoProvider = productPresetDaoProvider;
  }

  @Override
  public ProductPresetRepositoryImpl get() {
    // Each call builds a new repository around the DAO the provider returns at that moment.
    return newInstance(productPresetDaoProvider.get());
  }

  public static ProductPresetRepositoryImpl_Factory create(Provider<ProductPresetDao> productPresetDaoProvider) {
    return new ProductPresetRepositoryImpl_Factory(productPresetDaoProvider);
  }

  public static ProductPresetRepositoryImpl newInstance(ProductPresetDao productPresetDao) {
    return new ProductPresetRepositoryImpl(productPresetDao);
  }
}
