/*
 * Builds ExternalProductViewModel for Dagger from the favourite repository, the product repository
 * and CoDispatchers. create only stores the providers. get() asks each provider once per call and
 * hands the values to newInstance, which calls the constructor in the same order. Every call to
 * get() yields a new view model.
 */
package de.rendavia.mticket.buyticket.product;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.favorite.FavoriteRepository;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of ExternalProductViewModel, written as dagger-compiler writes it.
 */
public final class ExternalProductViewModel_Factory implements Factory<ExternalProductViewModel> {
  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  /**
   * The order must match the constructor: favourite repository, product repository, CoDispatchers.
   * All three types are distinct, so a mismatch is rejected by the type checker instead of wiring
   * the wrong object.
   */
  public ExternalProductViewModel_Factory(Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  @Override
  public ExternalProductViewModel get() {
    return newInstance(favoriteRepositoryProvider.get(), productRepositoryProvider.get(), coDispatchersProvider.get());
  }

  public static ExternalProductViewModel_Factory create(Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new ExternalProductViewModel_Factory(favoriteRepositoryProvider, productRepositoryProvider, coDispatchersProvider);
  }

  /**
   * Returns a view model without providers when the three values are already at hand.
   */
  public static ExternalProductViewModel newInstance(FavoriteRepository favoriteRepository, ProductRepository productRepository, CoDispatchers coDispatchers) {
    return new ExternalProductViewModel(favoriteRepository, productRepository, coDispatchers);
  }
}
