/*
 * Fills the four injected fields of a SummaryFragment: the session, the shared-preferences
 * wrapper, the view-model factory and the cart context storage. The constructor keeps one Provider
 * for each field. injectMembers asks each Provider once and hands the result to a static inject
 * method, which assigns the fragment's field directly. Until injectMembers has run on an instance,
 * this class has set none of those fields, so the fragment has to be injected before it reads
 * them.
 */
package de.rendavia.mticket.buyticket.summary;

import dagger.MembersInjector;

import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class SummaryFragment_MembersInjector implements MembersInjector<SummaryFragment> {
  private final Provider<MobileShopSession> mobileShopSessionProvider;

  private final Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider;

  /**
   * The fragment's field viewModelFactoryProvider receives the MobileShopViewModelFactory that
   * this Provider returns, not the Provider itself.
   */
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  private final Provider<CartContextStorage> cartContextStorageProvider;

  public SummaryFragment_MembersInjector(Provider<MobileShopSession> mobileShopSessionProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider, Provider<CartContextStorage> cartContextStorageProvider) {
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.sharedPrefsWrapperProvider = sharedPrefsWrapperProvider;
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
    this.cartContextStorageProvider = cartContextStorageProvider;
  }

  public static MembersInjector<SummaryFragment> create(Provider<MobileShopSession> mobileShopSessionProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider, Provider<CartContextStorage> cartContextStorageProvider) {
    return new SummaryFragment_MembersInjector(mobileShopSessionProvider, sharedPrefsWrapperProvider, viewModelFactoryProviderProvider, cartContextStorageProvider);
  }

  @Override
  public void injectMembers(SummaryFragment instance) {
    // Each get() runs once per call of injectMembers. Whether a second injection receives the same
    // object depends on how the binding is scoped, not on this class.
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectSharedPrefsWrapper(instance, sharedPrefsWrapperProvider.get());
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
    injectCartContextStorage(instance, cartContextStorageProvider.get());
  }

  /**
   * These methods are static so that a caller holding its own instances can set one field without
   * Providers. The direct assignment from this class requires the fragment's fields to be visible
   * in this package, so they can't be private.
   */
  public static void injectMobileShopSession(SummaryFragment instance, MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }

  public static void injectSharedPrefsWrapper(SummaryFragment instance, SharedPrefsWrapper sharedPrefsWrapper) {
    instance.sharedPrefsWrapper = sharedPrefsWrapper;
  }

  public static void injectViewModelFactoryProvider(SummaryFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static void injectCartContextStorage(SummaryFragment instance, CartContextStorage cartContextStorage) {
    instance.cartContextStorage = cartContextStorage;
  }
}
