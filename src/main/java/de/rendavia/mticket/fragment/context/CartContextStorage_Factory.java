/*
 * Dagger factory for CartContextStorage: it keeps providers for the context and the shared
 * preferences wrapper and asks them only when get() runs. It holds no instance of its own, so it
 * does not by itself keep one storage per process.
 */
package de.rendavia.mticket.fragment.context;

import android.content.Context;

import dagger.internal.Factory;

import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;

import javax.inject.Provider;

/**
 * Dagger factory of CartContextStorage, written as dagger-compiler writes it.
 */
public final class CartContextStorage_Factory implements Factory<CartContextStorage> {
  private final Provider<Context> contextProvider;

  private final Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider;

  /**
   * Only stores the providers; nothing is resolved while the factory is built.
   */
  public CartContextStorage_Factory(Provider<Context> contextProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider) {
    this.contextProvider = contextProvider;
    this.sharedPrefsWrapperProvider = sharedPrefsWrapperProvider;
  }

  @Override
  public CartContextStorage get() {
    // Each call constructs a new CartContextStorage, which starts with a new default CartContext.
    return newInstance(contextProvider.get(), sharedPrefsWrapperProvider.get());
  }

  public static CartContextStorage_Factory create(Provider<Context> contextProvider, Provider<SharedPrefsWrapper> sharedPrefsWrapperProvider) {
    return new CartContextStorage_Factory(contextProvider, sharedPrefsWrapperProvider);
  }

  public static CartContextStorage newInstance(Context context, SharedPrefsWrapper sharedPrefsWrapper) {
    return new CartContextStorage(context, sharedPrefsWrapper);
  }
}
