/*
 * Sets four injected fields of a ProductFragment: the shop session, the FavoriteManager factory,
 * the shared preferences wrapper and the quick checkout payment repository. injectMembers reads
 * each provider once and hands the value to a static inject method, which assigns the field
 * directly, so none of those fields can be private. The static methods also work on their own to
 * set a single field.
 */
package de.rendavia.mticket.buyticket.product;

import dagger.MembersInjector;

import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

public final class ProductFragment_MembersInjector implements MembersInjector<ProductFragment> {
  private final Provider<MobileShopSession> mobileShopSessionProvider;

  /**
   * A factory is injected instead of a FavoriteManager because the manager's constructor also
   * needs a Context, which the fragment passes to Factory.create when it makes one.
   */
  private final Provider<FavoriteManager.Factory> favoriteManagerFactoryProvider;

  private final Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider;

  private final Provider<QuickCheckoutPaymentRepository> quickCheckoutPaymentRepositoryProvider;

  /**
   * The providers are only stored here, and nothing is resolved until injectMembers runs.
   */
  public ProductFragment_MembersInjector(Provider<MobileShopSession> mobileShopSessionProvider, Provider<FavoriteManager.Factory> favoriteManagerFactoryProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<QuickCheckoutPaymentRepository> quickCheckoutPaymentRepositoryProvider) {
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.favoriteManagerFactoryProvider = favoriteManagerFactoryProvider;
    this.sharedPrefsWrapperProvider = sharedPrefsWrapperProvider;
    this.quickCheckoutPaymentRepositoryProvider = quickCheckoutPaymentRepositoryProvider;
  }

  public static MembersInjector<ProductFragment> create(Provider<MobileShopSession> mobileShopSessionProvider, Provider<FavoriteManager.Factory> favoriteManagerFactoryProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<QuickCheckoutPaymentRepository> quickCheckoutPaymentRepositoryProvider) {
    return new ProductFragment_MembersInjector(mobileShopSessionProvider, favoriteManagerFactoryProvider, sharedPrefsWrapperProvider, quickCheckoutPaymentRepositoryProvider);
  }

  /**
   * Fields are assigned in declaration order, and any of them read before this method has run are
   * still unset.
   */
  @Override
  public void injectMembers(ProductFragment instance) {
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectFavoriteManagerFactory(instance, favoriteManagerFactoryProvider.get());
    injectSharedPrefsWrapper(instance, sharedPrefsWrapperProvider.get());
    injectQuickCheckoutPaymentRepository(instance, quickCheckoutPaymentRepositoryProvider.get());
  }

  public static void injectMobileShopSession(ProductFragment instance, MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }

  public static void injectFavoriteManagerFactory(ProductFragment instance, FavoriteManager.Factory favoriteManagerFactory) {
    // The Factory itself is stored, so each FavoriteManager the fragment creates can take a
    // different Context.
    instance.favoriteManagerFactory = favoriteManagerFactory;
  }

  public static void injectSharedPrefsWrapper(ProductFragment instance, SharedPrefsWrapper sharedPrefsWrapper) {
    instance.sharedPrefsWrapper = sharedPrefsWrapper;
  }

  public static void injectQuickCheckoutPaymentRepository(ProductFragment instance, QuickCheckoutPaymentRepository quickCheckoutPaymentRepository) {
    instance.quickCheckoutPaymentRepository = quickCheckoutPaymentRepository;
  }
}
