/*
 * Builds RenteroLibraryProductMatcher instances for Dagger. It passes the repository and the
 * ticket security provider from their providers into the matcher's constructor.
 */
package de.rendavia.mticket;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider;

import javax.inject.Provider;

/**
 * Dagger factory of RenteroLibraryProductMatcher, written as dagger-compiler writes it.
 */
public final class RenteroLibraryProductMatcher_Factory implements Factory<RenteroLibraryProductMatcher> {
  private final Provider<ProductRepository> productRepositoryProvider;
  /**
   * The matcher takes a nullable security provider, so a null from this provider is passed on
   * unchanged.
   */
  private final Provider<TicketSecurityProvider> securityProviderProvider;

  public RenteroLibraryProductMatcher_Factory(Provider<ProductRepository> productRepositoryProvider, Provider<TicketSecurityProvider> securityProviderProvider) {
    this.productRepositoryProvider = productRepositoryProvider;
    this.securityProviderProvider = securityProviderProvider;
  }

  @Override
  public RenteroLibraryProductMatcher get() {
    // Asks both providers again on each call and builds a new matcher from their current values.
    return newInstance(productRepositoryProvider.get(), securityProviderProvider.get());
  }

  public static RenteroLibraryProductMatcher_Factory create(Provider<ProductRepository> productRepositoryProvider, Provider<TicketSecurityProvider> securityProviderProvider) {
    return new RenteroLibraryProductMatcher_Factory(productRepositoryProvider, securityProviderProvider);
  }

  /**
   * Builds a matcher straight from given values without providers, with the arguments in the
   * matcher's constructor order.
   */
  public static RenteroLibraryProductMatcher newInstance(ProductRepository productRepository, TicketSecurityProvider securityProvider) {
    return new RenteroLibraryProductMatcher(productRepository, securityProvider);
  }
}
