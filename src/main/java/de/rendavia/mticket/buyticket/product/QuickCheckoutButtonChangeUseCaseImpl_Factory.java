/*
 * Builds QuickCheckoutButtonChangeUseCaseImpl from three providers: the shared preferences
 * wrapper, the session and the quick checkout payment method manager. As a Factory with a
 * no-argument get, it needs no runtime input, unlike the view model factory. Every get resolves
 * the three providers and constructs a new use case.
 */
package de.rendavia.mticket.buyticket.product;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentMethodManager;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

/**
 * Dagger factory of QuickCheckoutButtonChangeUseCaseImpl, written as dagger-compiler writes it.
 */
public final class QuickCheckoutButtonChangeUseCaseImpl_Factory implements Factory<QuickCheckoutButtonChangeUseCaseImpl> {
  private final Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider;

  private final Provider<MobileShopSession> sessionProvider;

  private final Provider<QuickCheckoutPaymentMethodManager> quickCheckoutPaymentMethodManagerProvider;

  public QuickCheckoutButtonChangeUseCaseImpl_Factory(Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<MobileShopSession> sessionProvider, Provider<QuickCheckoutPaymentMethodManager> quickCheckoutPaymentMethodManagerProvider) {
    this.sharedPrefsWrapperProvider = sharedPrefsWrapperProvider;
    this.sessionProvider = sessionProvider;
    this.quickCheckoutPaymentMethodManagerProvider = quickCheckoutPaymentMethodManagerProvider;
  }

  /**
   * Each call resolves the three providers anew and builds a new use case; the argument order
   * follows the use case's constructor.
   */
  @Override
  public QuickCheckoutButtonChangeUseCaseImpl get() {
    return newInstance(sharedPrefsWrapperProvider.get(), sessionProvider.get(), quickCheckoutPaymentMethodManagerProvider.get());
  }

  public static QuickCheckoutButtonChangeUseCaseImpl_Factory create(Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider, Provider<MobileShopSession> sessionProvider, Provider<QuickCheckoutPaymentMethodManager> quickCheckoutPaymentMethodManagerProvider) {
    return new QuickCheckoutButtonChangeUseCaseImpl_Factory(sharedPrefsWrapperProvider, sessionProvider, quickCheckoutPaymentMethodManagerProvider);
  }

  /**
   * Takes ready objects instead of providers and passes them on positionally to the constructor.
   */
  public static QuickCheckoutButtonChangeUseCaseImpl newInstance(SharedPrefsWrapper sharedPrefsWrapper, MobileShopSession session, QuickCheckoutPaymentMethodManager quickCheckoutPaymentMethodManager) {
    return new QuickCheckoutButtonChangeUseCaseImpl(sharedPrefsWrapper, session, quickCheckoutPaymentMethodManager);
  }
}
