/*
 * Writes the shared preferences wrapper and the shop session into a ProductVoucherFragment that
 * already exists. injectMembers resolves each provider once per call and sets the preferences
 * wrapper before the session. The two static inject methods let a caller set either field alone
 * with a value it already holds.
 */
package de.rendavia.mticket.buyticket.productvoucher;

import dagger.MembersInjector;

import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

public final class ProductVoucherFragment_MembersInjector implements MembersInjector<ProductVoucherFragment> {
  private final Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  public ProductVoucherFragment_MembersInjector(Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    this.sharedPrefsWrapperProvider = sharedPrefsWrapperProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
  }

  public static MembersInjector<ProductVoucherFragment> create(Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    return new ProductVoucherFragment_MembersInjector(sharedPrefsWrapperProvider, mobileShopSessionProvider);
  }

  @Override
  public void injectMembers(ProductVoucherFragment instance) {
    // The two fields are written one after the other. If the session provider throws, the
    // preferences field has already been set and the session field keeps its old value.
    injectSharedPrefsWrapper(instance, sharedPrefsWrapperProvider.get());
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
  }

  public static void injectSharedPrefsWrapper(ProductVoucherFragment instance, SharedPrefsWrapper sharedPrefsWrapper) {
    instance.sharedPrefsWrapper = sharedPrefsWrapper;
  }

  public static void injectMobileShopSession(ProductVoucherFragment instance, MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }
}
