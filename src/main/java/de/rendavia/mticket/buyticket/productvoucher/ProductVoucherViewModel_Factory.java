/*
 * Builds ProductVoucherViewModel from providers of its five constructor dependencies. Each get()
 * call resolves all five providers and passes them to newInstance, so every call gives a fresh
 * view model. That view model copies the global cart context from the storage while it is being
 * constructed. Its voucher screen therefore starts from whatever cart the storage holds at the
 * moment get() or newInstance runs.
 */
package de.rendavia.mticket.buyticket.productvoucher;

import dagger.internal.Factory;

import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler;
import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of ProductVoucherViewModel, written as dagger-compiler writes it.
 */
public final class ProductVoucherViewModel_Factory implements Factory<ProductVoucherViewModel> {
  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider;

  private final Provider<CartContextStorage> cartContextStorageProvider;

  /**
   * This provider is named after the constructor parameter session, not after its type.
   */
  private final Provider<MobileShopSession> sessionProvider;

  public ProductVoucherViewModel_Factory(Provider<CoDispatchers> coDispatchersProvider, Provider<ProductRepository> productRepositoryProvider, Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<MobileShopSession> sessionProvider) {
    this.coDispatchersProvider = coDispatchersProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.cartPriceRequestHandlerProvider = cartPriceRequestHandlerProvider;
    this.cartContextStorageProvider = cartContextStorageProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public ProductVoucherViewModel get() {
    // The cart context storage is resolved here, and the new view model reads and copies its cart
    // context at once. Later changes to the global cart do not reach that view model's copy.
    return newInstance(coDispatchersProvider.get(), productRepositoryProvider.get(), cartPriceRequestHandlerProvider.get(), cartContextStorageProvider.get(), sessionProvider.get());
  }

  public static ProductVoucherViewModel_Factory create(Provider<CoDispatchers> coDispatchersProvider, Provider<ProductRepository> productRepositoryProvider, Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<MobileShopSession> sessionProvider) {
    return new ProductVoucherViewModel_Factory(coDispatchersProvider, productRepositoryProvider, cartPriceRequestHandlerProvider, cartContextStorageProvider, sessionProvider);
  }

  public static ProductVoucherViewModel newInstance(CoDispatchers coDispatchers, ProductRepository productRepository, CartPriceRequestHandler cartPriceRequestHandler, CartContextStorage cartContextStorage, MobileShopSession session) {
    return new ProductVoucherViewModel(coDispatchers, productRepository, cartPriceRequestHandler, cartContextStorage, session);
  }
}
