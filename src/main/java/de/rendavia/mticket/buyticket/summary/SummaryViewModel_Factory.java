/*
 * Builds SummaryViewModel for Dagger. The constructor keeps six Providers, one per constructor
 * parameter, and get() asks each of them once and passes the results to newInstance, which calls
 * the SummaryViewModel constructor. So every call of get() makes a new view model, and any reuse
 * has to come from whoever keeps the result. create and newInstance are static, so a caller can
 * build either the factory or the view model directly.
 */
package de.rendavia.mticket.buyticket.summary;

import dagger.internal.Factory;

import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler;
import de.rendavia.mticket.buyticket.payment.PaymentMethodHandler;
import de.rendavia.mticket.buyticket.product.ProductRepository;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of SummaryViewModel, written as dagger-compiler writes it.
 */
public final class SummaryViewModel_Factory implements Factory<SummaryViewModel> {
  private final Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider;

  private final Provider<MobileShopSession> sessionProvider;

  private final Provider<CartContextStorage> cartContextStorageProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<PaymentMethodHandler> paymentMethodHandlerProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  public SummaryViewModel_Factory(Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider, Provider<MobileShopSession> sessionProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<PaymentMethodHandler> paymentMethodHandlerProvider, Provider<ProductRepository> productRepositoryProvider) {
    this.cartPriceRequestHandlerProvider = cartPriceRequestHandlerProvider;
    this.sessionProvider = sessionProvider;
    this.cartContextStorageProvider = cartContextStorageProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.paymentMethodHandlerProvider = paymentMethodHandlerProvider;
    this.productRepositoryProvider = productRepositoryProvider;
  }

  @Override
  public SummaryViewModel get() {
    // The Providers are read at each get(), not when the factory is built. A view model therefore
    // receives whatever the bindings return at the moment it is created, such as the storage whose
    // cartContext it copies into its LiveData on creation.
    return newInstance(cartPriceRequestHandlerProvider.get(), sessionProvider.get(), cartContextStorageProvider.get(), coDispatchersProvider.get(), paymentMethodHandlerProvider.get(), productRepositoryProvider.get());
  }

  public static SummaryViewModel_Factory create(Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider, Provider<MobileShopSession> sessionProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<PaymentMethodHandler> paymentMethodHandlerProvider, Provider<ProductRepository> productRepositoryProvider) {
    return new SummaryViewModel_Factory(cartPriceRequestHandlerProvider, sessionProvider, cartContextStorageProvider, coDispatchersProvider, paymentMethodHandlerProvider, productRepositoryProvider);
  }

  /**
   * Takes ready instances, so the view model can be built without any Providers; the arguments are
   * passed on in the order of the SummaryViewModel constructor.
   */
  public static SummaryViewModel newInstance(CartPriceRequestHandler cartPriceRequestHandler, MobileShopSession session, CartContextStorage cartContextStorage, CoDispatchers coDispatchers, PaymentMethodHandler paymentMethodHandler, ProductRepository productRepository) {
    return new SummaryViewModel(cartPriceRequestHandler, session, cartContextStorage, coDispatchers, paymentMethodHandler, productRepository);
  }
}
