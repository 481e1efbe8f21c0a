/*
 * Dagger factory of FavoriteListViewModel that holds one provider per constructor argument. get()
 * asks each provider for a value in constructor order and passes them to newInstance, so every
 * call builds a new view model from fresh lookups. The static create and newInstance let component
 * code build the factory, or an instance from values it already holds.
 */
package de.rendavia.mticket.buyticket.favorite;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of FavoriteListViewModel, written as dagger-compiler writes it.
 */
public final class FavoriteListViewModel_Factory implements Factory<FavoriteListViewModel> {
  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  /**
   * The view model declares this argument nullable, so a null from this provider is passed
   * through. A null for any other argument would throw in the Kotlin constructor's parameter
   * checks, since those parameters are non-null.
   */
  private final Provider<TicketSecurityProvider> ticketSecurityProviderProvider;

  public FavoriteListViewModel_Factory(Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<TicketSecurityProvider> ticketSecurityProviderProvider) {
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.ticketSecurityProviderProvider = ticketSecurityProviderProvider;
  }

  @Override
  public FavoriteListViewModel get() {
    return newInstance(favoriteRepositoryProvider.get(), productRepositoryProvider.get(), coDispatchersProvider.get(), ticketSecurityProviderProvider.get());
  }

  public static FavoriteListViewModel_Factory create(Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<TicketSecurityProvider> ticketSecurityProviderProvider) {
    return new FavoriteListViewModel_Factory(favoriteRepositoryProvider, productRepositoryProvider, coDispatchersProvider, ticketSecurityProviderProvider);
  }

  public static FavoriteListViewModel newInstance(FavoriteRepository favoriteRepository, ProductRepository productRepository, CoDispatchers coDispatchers, TicketSecurityProvider ticketSecurityProvider) {
    return new FavoriteListViewModel(favoriteRepository, productRepository, coDispatchers, ticketSecurityProvider);
  }
}
