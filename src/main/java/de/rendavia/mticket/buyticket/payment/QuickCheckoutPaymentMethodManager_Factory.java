/*
 * Supplies QuickCheckoutPaymentMethodManager instances for Dagger from a Context, the shop session
 * and the quick checkout payment repository. get() asks each provider once and calls newInstance,
 * which calls the constructor. The manager class is marked @Singleton, but this factory makes a
 * new manager on every get() call. A single shared instance has to come from caching around the
 * factory, not from the factory itself.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import dagger.internal.Factory;

import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

/**
 * Dagger factory of QuickCheckoutPaymentMethodManager, written as dagger-compiler writes it.
 */
public final class QuickCheckoutPaymentMethodManager_Factory implements Factory<QuickCheckoutPaymentMethodManager> {
  private final Provider<Context> contextProvider;

  private final Provider<MobileShopSession> sessionProvider;

  /**
   * The repository is typed as the interface, so which implementation arrives depends on the
   * binding behind this provider.
   */
  private final Provider<QuickCheckoutPaymentRepository> quickCheckoutPaymentRepositoryProvider;

  public QuickCheckoutPaymentMethodManager_Factory(Provider<Context> contextProvider, Provider<MobileShopSession> sessionProvider, Provider<QuickCheckoutPaymentRepository> quickCheckoutPaymentRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.quickCheckoutPaymentRepositoryProvider = quickCheckoutPaymentRepositoryProvider;
  }

  @Override
  public QuickCheckoutPaymentMethodManager get() {
    return newInstance(contextProvider.get(), sessionProvider.get(), quickCheckoutPaymentRepositoryProvider.get());
  }

  public static QuickCheckoutPaymentMethodManager_Factory create(Provider<Context> contextProvider, Provider<MobileShopSession> sessionProvider, Provider<QuickCheckoutPaymentRepository> quickCheckoutPaymentRepositoryProvider) {
    return new QuickCheckoutPaymentMethodManager_Factory(contextProvider, sessionProvider, quickCheckoutPaymentRepositoryProvider);
  }

  /**
   * Lets a caller build a manager without providers from any QuickCheckoutPaymentRepository
   * implementation.
   */
  public static QuickCheckoutPaymentMethodManager newInstance(Context context, MobileShopSession session, QuickCheckoutPaymentRepository quickCheckoutPaymentRepository) {
    return new QuickCheckoutPaymentMethodManager(context, session, quickCheckoutPaymentRepository);
  }
}
