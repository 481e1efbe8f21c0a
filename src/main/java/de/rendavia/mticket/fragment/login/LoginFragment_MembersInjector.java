/*
 * Sets four injected fields of LoginFragment: the cart context storage, the mobile shop session,
 * the storage repository wrapper and the shared preferences wrapper. The constructor keeps one
 * provider for each. injectMembers asks all four providers once per call, in that order, and
 * writes each result through its own static setter, which assigns the field directly. create()
 * takes the providers in the constructor's order. Each setter can also be called alone to set a
 * single field.
 */
package de.rendavia.mticket.fragment.login;

import dagger.MembersInjector;

import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.peer.storage.StorageRepositoryWrapper;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

public final class LoginFragment_MembersInjector implements MembersInjector<LoginFragment> {
  private final Provider<CartContextStorage> cartContextStorageProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  private final Provider<StorageRepositoryWrapper> storageRepositoryProvider;

  private final Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider;

  public LoginFragment_MembersInjector(Provider<CartContextStorage> cartContextStorageProvider, Provider<MobileShopSession> mobileShopSessionProvider, Provider<StorageRepositoryWrapper> storageRepositoryProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider) {
    this.cartContextStorageProvider = cartContextStorageProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.storageRepositoryProvider = storageRepositoryProvider;
    this.sharedPrefsWrapperProvider = sharedPrefsWrapperProvider;
  }

  public static MembersInjector<LoginFragment> create(Provider<CartContextStorage> cartContextStorageProvider, Provider<MobileShopSession> mobileShopSessionProvider, Provider<StorageRepositoryWrapper> storageRepositoryProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider) {
    return new LoginFragment_MembersInjector(cartContextStorageProvider, mobileShopSessionProvider, storageRepositoryProvider, sharedPrefsWrapperProvider);
  }

  /**
   * Fields receive their values in the order below. If a provider throws, the fields after it stay
   * unset.
   */
  @Override
  public void injectMembers(LoginFragment instance) {
    injectCartContextStorage(instance, cartContextStorageProvider.get());
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectStorageRepository(instance, storageRepositoryProvider.get());
    injectSharedPrefsWrapper(instance, sharedPrefsWrapperProvider.get());
  }

  public static void injectCartContextStorage(LoginFragment instance, CartContextStorage cartContextStorage) {
    instance.cartContextStorage = cartContextStorage;
  }

  public static void injectMobileShopSession(LoginFragment instance, MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }

  /**
   * The field is named storageRepository but holds a StorageRepositoryWrapper.
   */
  public static void injectStorageRepository(LoginFragment instance, StorageRepositoryWrapper storageRepository) {
    instance.storageRepository = storageRepository;
  }

  public static void injectSharedPrefsWrapper(LoginFragment instance, SharedPrefsWrapper sharedPrefsWrapper) {
    instance.sharedPrefsWrapper = sharedPrefsWrapper;
  }
}
