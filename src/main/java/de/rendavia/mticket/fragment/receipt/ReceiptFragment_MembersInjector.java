/*
 * Fills three fields of a ReceiptFragment with values taken from the providers it holds.
 * injectMembers asks each provider for a value at the moment it runs and hands the value to a
 * matching static helper, which assigns the field directly. The static helpers can also be called
 * on their own with values that were already resolved. The order is view model factory, then
 * session, then shared preferences wrapper.
 */
package de.rendavia.mticket.fragment.receipt;

import dagger.MembersInjector;

import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class ReceiptFragment_MembersInjector
    implements MembersInjector<ReceiptFragment> {
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  private final Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider;

  public ReceiptFragment_MembersInjector(
      Provider<MobileShopViewModelFactory> viewModelFactoryProvider,
      Provider<MobileShopSession> mobileShopSessionProvider,
      Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider) {
    // Each provider is kept unresolved here, so nothing is created until injectMembers runs.
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.sharedPrefsWrapperProvider = sharedPrefsWrapperProvider;
  }

  public static MembersInjector<ReceiptFragment> create(
      Provider<MobileShopViewModelFactory> viewModelFactoryProvider,
      Provider<MobileShopSession> mobileShopSessionProvider,
      Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider) {
    return new ReceiptFragment_MembersInjector(viewModelFactoryProvider, mobileShopSessionProvider, sharedPrefsWrapperProvider);
  }

  @Override
  public void injectMembers(ReceiptFragment instance) {
    // Each call to injectMembers calls get() again, so two fragments receive whatever each
    // provider returns on its own call.
    injectViewModelFactoryProvider(instance, viewModelFactoryProvider.get());
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectSharedPrefsWrapper(instance, sharedPrefsWrapperProvider.get());
  }

  /**
   * The ReceiptFragment field, despite its name, receives the resolved MobileShopViewModelFactory
   * and not a provider. The assignment needs that field to be non-private and reachable from this
   * package.
   */
  public static void injectViewModelFactoryProvider(ReceiptFragment instance,
      MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static void injectMobileShopSession(ReceiptFragment instance,
      MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }

  /**
   * Writes the field directly, so the fragment sees the wrapper as soon as this returns, with no
   * setter involved.
   */
  public static void injectSharedPrefsWrapper(ReceiptFragment instance,
      SharedPrefsWrapper sharedPrefsWrapper) {
    instance.sharedPrefsWrapper = sharedPrefsWrapper;
  }
}
