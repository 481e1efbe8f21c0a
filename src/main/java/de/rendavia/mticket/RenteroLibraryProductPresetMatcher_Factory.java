/*
 * Builds RenteroLibraryProductPresetMatcher instances for Dagger from four providers: product
 * repository, preset repository, network time and ticket security provider. get reads all four
 * providers and passes their values, in constructor order, to newInstance. newInstance calls the
 * matcher's constructor. create wraps the providers in a new factory, and the factory only stores
 * them.
 */
package de.rendavia.mticket;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.product.ProductPresetRepository;
import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider;

import javax.inject.Provider;

/**
 * Dagger factory of RenteroLibraryProductPresetMatcher, written as dagger-compiler writes it.
 */
public final class RenteroLibraryProductPresetMatcher_Factory implements Factory<RenteroLibraryProductPresetMatcher> {
  private final Provider<ProductRepository> productRepositoryProvider;
  private final Provider<ProductPresetRepository> productPresetRepositoryProvider;
  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;
  /**
   * The matcher's constructor accepts null for the security provider, so a null from this provider
   * reaches it unchanged.
   */
  private final Provider<TicketSecurityProvider> securityProviderProvider;

  public RenteroLibraryProductPresetMatcher_Factory(Provider<ProductRepository> productRepositoryProvider, Provider<ProductPresetRepository> productPresetRepositoryProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<TicketSecurityProvider> securityProviderProvider) {
    this.productRepositoryProvider = productRepositoryProvider;
    this.productPresetRepositoryProvider = productPresetRepositoryProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
    this.securityProviderProvider = securityProviderProvider;
  }

  @Override
  public RenteroLibraryProductPresetMatcher get() {
    // Each call reads every provider again and builds a new matcher from those values.
    return newInstance(productRepositoryProvider.get(), productPresetRepositoryProvider.get(), networkTimeUtilsProvider.get(), securityProviderProvider.get());
  }

  public static RenteroLibraryProductPresetMatcher_Factory create(Provider<ProductRepository> productRepositoryProvider, Provider<ProductPresetRepository> productPresetRepositoryProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<TicketSecurityProvider> securityProviderProvider) {
    return new RenteroLibraryProductPresetMatcher_Factory(productRepositoryProvider, productPresetRepositoryProvider, networkTimeUtilsProvider, securityProviderProvider);
  }

  /**
   * The argument order here must match the constructor's order, because each argument's type is
   * the only check on which value goes where.
   */
  public static RenteroLibraryProductPresetMatcher newInstance(ProductRepository productRepository, ProductPresetRepository productPresetRepository, NetworkTimeUtils networkTimeUtils, TicketSecurityProvider securityProvider) {
    return new RenteroLibraryProductPresetMatcher(productRepository, productPresetRepository, networkTimeUtils, securityProvider);
  }
}
