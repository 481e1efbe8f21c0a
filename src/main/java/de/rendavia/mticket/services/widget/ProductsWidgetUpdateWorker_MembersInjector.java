/*
 * Sets the three injected fields of an already constructed ProductsWidgetUpdateWorker for Dagger.
 * The providers are stored when the injector is built. injectMembers reads each provider and
 * passes the value to its static inject method, which assigns the worker's field directly. The
 * fields must therefore keep these names and types and stay visible to this package.
 */
package de.rendavia.mticket.services.widget;

import dagger.MembersInjector;

import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepository;
import de.rendavia.mticket.buyticket.favorite.FavoriteRepository;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

public final class ProductsWidgetUpdateWorker_MembersInjector implements MembersInjector<ProductsWidgetUpdateWorker> {
  private final Provider<FavoriteRepository> mFavoriteRepositoryProvider;

  private final Provider<TopSellerRepository> mTopSellerRepositoryProvider;

  private final Provider<SharedPrefsWrapper> sharedPrefsProvider;

  public ProductsWidgetUpdateWorker_MembersInjector(Provider<FavoriteRepository> mFavoriteRepositoryProvider, Provider<TopSellerRepository> mTopSellerRepositoryProvider, Provider<SharedPrefsWrapper> sharedPrefsProvider) {
    this.mFavoriteRepositoryProvider = mFavoriteRepositoryProvider;
    this.mTopSellerRepositoryProvider = mTopSellerRepositoryProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
  }

  public static MembersInjector<ProductsWidgetUpdateWorker> create(Provider<FavoriteRepository> mFavoriteRepositoryProvider, Provider<TopSellerRepository> mTopSellerRepositoryProvider, Provider<SharedPrefsWrapper> sharedPrefsProvider) {
    return new ProductsWidgetUpdateWorker_MembersInjector(mFavoriteRepositoryProvider, mTopSellerRepositoryProvider, sharedPrefsProvider);
  }

  @Override
  public void injectMembers(ProductsWidgetUpdateWorker instance) {
    // Fields are filled in this order. If a provider throws, the later fields stay unset while the
    // earlier ones are already assigned.
    injectMFavoriteRepository(instance, mFavoriteRepositoryProvider.get());
    injectMTopSellerRepository(instance, mTopSellerRepositoryProvider.get());
    injectSharedPrefs(instance, sharedPrefsProvider.get());
  }

  public static void injectMFavoriteRepository(ProductsWidgetUpdateWorker instance, FavoriteRepository mFavoriteRepository) {
    instance.mFavoriteRepository = mFavoriteRepository;
  }

  public static void injectMTopSellerRepository(ProductsWidgetUpdateWorker instance, TopSellerRepository mTopSellerRepository) {
    instance.mTopSellerRepository = mTopSellerRepository;
  }

  /**
   * Like the other static inject methods, this one stores its argument as given, null included.
   */
  public static void injectSharedPrefs(ProductsWidgetUpdateWorker instance, SharedPrefsWrapper sharedPrefs) {
    instance.sharedPrefs = sharedPrefs;
  }
}
