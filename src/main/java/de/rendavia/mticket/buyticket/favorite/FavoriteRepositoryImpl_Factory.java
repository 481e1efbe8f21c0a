/*
 * Dagger factory of FavoriteRepositoryImpl over a FavoriteDao provider and a ProductRepository
 * provider. get() pulls one value from each, DAO first, and passes them to newInstance, so every
 * call builds a new repository. The static create and newInstance let component code build the
 * factory, or call the constructor with values it already holds.
 */
package de.rendavia.mticket.buyticket.favorite;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.product.ProductRepository;

import javax.inject.Provider;

/**
 * Dagger factory of FavoriteRepositoryImpl, written as dagger-compiler writes it.
 */
public final class FavoriteRepositoryImpl_Factory implements Factory<FavoriteRepositoryImpl> {
  private final Provider<FavoriteDao> favoriteDaoProvider;
  private final Provider<ProductRepository> productRepositoryProvider;

  public FavoriteRepositoryImpl_Factory(Provider<FavoriteDao> favoriteDaoProvider, Provider<ProductRepository> productRepositoryProvider) {
    this.favoriteDaoProvider = favoriteDaoProvider;
    this.productRepositoryProvider = productRepositoryProvider;
  }

  @Override
  public FavoriteRepositoryImpl get() {
    return newInstance(favoriteDaoProvider.get(), productRepositoryProvider.get());
  }

  public static FavoriteRepositoryImpl_Factory create(Provider<FavoriteDao> favoriteDaoProvider, Provider<ProductRepository> productRepositoryProvider) {
    return new FavoriteRepositoryImpl_Factory(favoriteDaoProvider, productRepositoryProvider);
  }

  public static FavoriteRepositoryImpl newInstance(FavoriteDao favoriteDao, ProductRepository productRepository) {
    return new FavoriteRepositoryImpl(favoriteDao, productRepository);
  }
}
