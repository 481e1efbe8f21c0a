/*
 * Creates QuickCheckoutPaymentRepositoryImpl instances for Dagger from a SharedPrefsWrapper
 * provider. get() asks the provider for a wrapper on each call and passes it to newInstance, which
 * calls the constructor. create only wraps the provider.
 */
package de.rendavia.mticket.buyticket.payment;

import dagger.internal.Factory;

import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

/**
 * Dagger factory of QuickCheckoutPaymentRepositoryImpl, written as dagger-compiler writes it.
 */
public final class QuickCheckoutPaymentRepositoryImpl_Factory implements Factory<QuickCheckoutPaymentRepositoryImpl> {
  private final Provider<SharedPrefsWrapper> sharedPrefsProvider;

  public QuickCheckoutPaymentRepositoryImpl_Factory(Provider<SharedPrefsWrapper> sharedPrefsProvider) {
    this.sharedPrefsProvider = sharedPrefsProvider;
  }

  @Override
  public QuickCheckoutPaymentRepositoryImpl get() {
    // Each call returns a new repository. Because every instance reads and removes the same
    // preference key, separate instances see the same stored id as long as their wrappers point to
    // the same preferences.
    return newInstance(sharedPrefsProvider.get());
  }

  public static QuickCheckoutPaymentRepositoryImpl_Factory create(Provider<SharedPrefsWrapper> sharedPrefsProvider) {
    return new QuickCheckoutPaymentRepositoryImpl_Factory(sharedPrefsProvider);
  }

  public static QuickCheckoutPaymentRepositoryImpl newInstance(SharedPrefsWrapper sharedPrefs) {
    return new QuickCheckoutPaymentRepositoryImpl(sharedPrefs);
  }
}
