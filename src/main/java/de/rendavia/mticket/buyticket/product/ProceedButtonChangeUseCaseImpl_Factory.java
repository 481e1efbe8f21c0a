/*
 * Supplies ProceedButtonChangeUseCaseImpl through Dagger's Factory interface. create wraps the
 * PaymentMethodHandler provider, and get reads that provider and passes the handler on. The static
 * newInstance calls the constructor directly, so the same object can also be built from a handler
 * without any provider.
 */
package de.rendavia.mticket.buyticket.product;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.payment.PaymentMethodHandler;

import javax.inject.Provider;

/**
 * Dagger factory of ProceedButtonChangeUseCaseImpl, written as dagger-compiler writes it.
 */
public final class ProceedButtonChangeUseCaseImpl_Factory implements Factory<ProceedButtonChangeUseCaseImpl> {
  private final Provider<PaymentMethodHandler> paymentMethodHandlerProvider;

  public ProceedButtonChangeUseCaseImpl_Factory(Provider<PaymentMethodHandler> paymentMethodHandlerProvider) {
    this.paymentMethodHandlerProvider = paymentMethodHandlerProvider;
  }

  @Override
  public ProceedButtonChangeUseCaseImpl get() {
    // Every call builds a new use case with whatever handler the provider returns at that moment.
    return newInstance(paymentMethodHandlerProvider.get());
  }

  public static ProceedButtonChangeUseCaseImpl_Factory create(Provider<PaymentMethodHandler> paymentMethodHandlerProvider) {
    return new ProceedButtonChangeUseCaseImpl_Factory(paymentMethodHandlerProvider);
  }

  public static ProceedButtonChangeUseCaseImpl newInstance(PaymentMethodHandler paymentMethodHandler) {
    return new ProceedButtonChangeUseCaseImpl(paymentMethodHandler);
  }
}
