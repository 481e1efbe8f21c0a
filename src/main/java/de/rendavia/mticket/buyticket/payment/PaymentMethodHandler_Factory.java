/*
 * Builds PaymentMethodHandler instances for Dagger. get() takes a Context from its provider on
 * each call and passes it to newInstance, which calls the constructor. newInstance can also be
 * used on its own when a Context is already at hand.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of PaymentMethodHandler, written as dagger-compiler writes it.
 */
public final class PaymentMethodHandler_Factory implements Factory<PaymentMethodHandler> {
  private final Provider<Context> contextProvider;

  public PaymentMethodHandler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PaymentMethodHandler get() {
    return newInstance(contextProvider.get());
  }

  public static PaymentMethodHandler_Factory create(Provider<Context> contextProvider) {
    return new PaymentMethodHandler_Factory(contextProvider);
  }

  public static PaymentMethodHandler newInstance(Context context) {
    return new PaymentMethodHandler(context);
  }
}
