/*
 * Builds ProductViewModel instances from fourteen injected providers plus a SavedStateHandle that
 * the caller passes in when it asks for an instance. The constructor and create only store the
 * providers, and nothing is resolved before get is called. Each get asks every provider for its
 * object in the order of the view model's constructor parameters and appends the handle last,
 * where the constructor takes its assisted parameter. Because the handle is a per-call argument,
 * get takes it as a parameter, unlike the no-argument get of
 * QuickCheckoutButtonChangeUseCaseImpl_Factory.
 */
package de.rendavia.mticket.buyticket.product;

import androidx.lifecycle.SavedStateHandle;

import de.rendavia.mobileservice.cartPrice.CartPriceRequestHandler;
import de.rendavia.mticket.RenteroLibraryProductMatcher;
import de.rendavia.mticket.RenteroLibraryProductPresetMatcher;
import de.rendavia.mticket.buyticket.credit.CreditRepository;
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepository;
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.fragment.login.connect.TConnectRepository;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

/**
 * Dagger factory of ProductViewModel, written as dagger-compiler writes it.
 */
public final class ProductViewModel_Factory {
  /**
   * The view model uses the credit repository only in its constructor, where getCreditInfos()
   * becomes the eagerly shared creditInfoList; a failing flow there yields an empty list.
   */
  private final Provider<CreditRepository> creditRepositoryProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<TopSellerRepository> topSellerRepositoryProvider;

  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  /**
   * This repository is also used only at construction: its server list feeds isLoginStepNeeded,
   * where a non-empty list makes the connect login count as available.
   */
  private final Provider<TConnectRepository> tConnectRepositoryProvider;

  private final Provider<RenteroLibraryProductMatcher> productMatcherProvider;

  private final Provider<RenteroLibraryProductPresetMatcher> productPresetMatcherProvider;

  /**
   * The view model copies this storage's cart context when it is built (with the shopping cart
   * feature) and writes its own context back in persistCartContextToGlobalCartContext, so the
   * object supplied here is where the screen's cart ends up.
   */
  private final Provider<CartContextStorage> cartContextStorageProvider;

  private final Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider;

  private final Provider<MobileShopSession> sessionProvider;

  private final Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider;

  /**
   * Both button use cases are only used during construction, to build the proceed and quick
   * checkout flows that start eagerly in the view model's scope.
   */
  private final Provider<ProceedButtonChangeUseCaseImpl> proceedButtonChangeUseCaseProvider;

  private final Provider<QuickCheckoutButtonChangeUseCaseImpl> quickCheckoutButtonChangeUseCaseProvider;

  private final Provider<BuyRequestUseCase> buyRequestUseCaseProvider;

  public ProductViewModel_Factory(Provider<CreditRepository> creditRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<TopSellerRepository> topSellerRepositoryProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<TConnectRepository> tConnectRepositoryProvider, Provider<RenteroLibraryProductMatcher> productMatcherProvider, Provider<RenteroLibraryProductPresetMatcher> productPresetMatcherProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider, Provider<MobileShopSession> sessionProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<ProceedButtonChangeUseCaseImpl> proceedButtonChangeUseCaseProvider, Provider<QuickCheckoutButtonChangeUseCaseImpl> quickCheckoutButtonChangeUseCaseProvider, Provider<BuyRequestUseCase> buyRequestUseCaseProvider) {
    this.creditRepositoryProvider = creditRepositoryProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.topSellerRepositoryProvider = topSellerRepositoryProvider;
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
    this.tConnectRepositoryProvider = tConnectRepositoryProvider;
    this.productMatcherProvider = productMatcherProvider;
    this.productPresetMatcherProvider = productPresetMatcherProvider;
    this.cartContextStorageProvider = cartContextStorageProvider;
    this.cartPriceRequestHandlerProvider = cartPriceRequestHandlerProvider;
    this.sessionProvider = sessionProvider;
    this.sharedPrefsWrapperProvider = sharedPrefsWrapperProvider;
    this.proceedButtonChangeUseCaseProvider = proceedButtonChangeUseCaseProvider;
    this.quickCheckoutButtonChangeUseCaseProvider = quickCheckoutButtonChangeUseCaseProvider;
    this.buyRequestUseCaseProvider = buyRequestUseCaseProvider;
  }

  /**
   * Every call resolves all fourteen providers again, so two view models built by two calls share
   * an object only if its binding hands out the same one. The handle is read at construction for
   * the saved guid (a random UUID when absent) and the validity hint flag, so a restored handle
   * brings both back. The arguments are positional and must keep the constructor's order.
   */
  public ProductViewModel get(SavedStateHandle savedStateHandle) {
    return newInstance(creditRepositoryProvider.get(), productRepositoryProvider.get(), topSellerRepositoryProvider.get(), favoriteRepositoryProvider.get(), tConnectRepositoryProvider.get(), productMatcherProvider.get(), productPresetMatcherProvider.get(), cartContextStorageProvider.get(), cartPriceRequestHandlerProvider.get(), sessionProvider.get(), sharedPrefsWrapperProvider.get(), proceedButtonChangeUseCaseProvider.get(), quickCheckoutButtonChangeUseCaseProvider.get(), buyRequestUseCaseProvider.get(), savedStateHandle);
  }

  /**
   * Takes the providers in the same order as the constructor and wraps them without resolving any.
   */
  public static ProductViewModel_Factory create(Provider<CreditRepository> creditRepositoryProvider, Provider<ProductRepository> productRepositoryProvider, Provider<TopSellerRepository> topSellerRepositoryProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<TConnectRepository> tConnectRepositoryProvider, Provider<RenteroLibraryProductMatcher> productMatcherProvider, Provider<RenteroLibraryProductPresetMatcher> productPresetMatcherProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<CartPriceRequestHandler> cartPriceRequestHandlerProvider, Provider<MobileShopSession> sessionProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<ProceedButtonChangeUseCaseImpl> proceedButtonChangeUseCaseProvider, Provider<QuickCheckoutButtonChangeUseCaseImpl> quickCheckoutButtonChangeUseCaseProvider, Provider<BuyRequestUseCase> buyRequestUseCaseProvider) {
    return new ProductViewModel_Factory(creditRepositoryProvider, productRepositoryProvider, topSellerRepositoryProvider, favoriteRepositoryProvider, tConnectRepositoryProvider, productMatcherProvider, productPresetMatcherProvider, cartContextStorageProvider, cartPriceRequestHandlerProvider, sessionProvider, sharedPrefsWrapperProvider, proceedButtonChangeUseCaseProvider, quickCheckoutButtonChangeUseCaseProvider, buyRequestUseCaseProvider);
  }

  /**
   * Uses no providers: the caller hands over ready objects, which go straight to the
   * ProductViewModel constructor in the same positions, with the handle last.
   */
  public static ProductViewModel newInstance(CreditRepository creditRepository, ProductRepository productRepository, TopSellerRepository topSellerRepository, FavoriteRepository favoriteRepository, TConnectRepository tConnectRepository, RenteroLibraryProductMatcher productMatcher, RenteroLibraryProductPresetMatcher productPresetMatcher, CartContextStorage cartContextStorage, CartPriceRequestHandler cartPriceRequestHandler, MobileShopSession session, SharedPrefsWrapper sharedPrefsWrapper, ProceedButtonChangeUseCaseImpl proceedButtonChangeUseCase, QuickCheckoutButtonChangeUseCaseImpl quickCheckoutButtonChangeUseCase, BuyRequestUseCase buyRequestUseCase, SavedStateHandle savedStateHandle) {
    return new ProductViewModel(creditRepository, productRepository, topSellerRepository, favoriteRepository, tConnectRepository, productMatcher, productPresetMatcher, cartContextStorage, cartPriceRequestHandler, session, sharedPrefsWrapper, proceedButtonChangeUseCase, quickCheckoutButtonChangeUseCase, buyRequestUseCase, savedStateHandle);
  }
}
