/*
 * Fills the cart context storage and view model factory fields of a PaymentListFragment that is
 * already created. injectMembers takes one value from each provider and passes it to a static
 * setter for that field. The setters assign the fields directly, so those fields cannot be
 * private. Until injection runs, both fields of the fragment stay unset.
 */
package de.rendavia.mticket.buyticket.payment;

import dagger.MembersInjector;

import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;

import javax.inject.Provider;

public final class PaymentListFragment_MembersInjector implements MembersInjector<PaymentListFragment> {
  private final Provider<CartContextStorage> cartContextStorageProvider;

  /**
   * The name is the target field's name, viewModelFactoryProvider, with Provider added. What it
   * hands out is the MobileShopViewModelFactory itself.
   */
  private final Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider;

  public PaymentListFragment_MembersInjector(Provider<CartContextStorage> cartContextStorageProvider, Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    this.cartContextStorageProvider = cartContextStorageProvider;
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<PaymentListFragment> create(Provider<CartContextStorage> cartContextStorageProvider, Provider<MobileShopViewModelFactory> viewModelFactoryProviderProvider) {
    return new PaymentListFragment_MembersInjector(cartContextStorageProvider, viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(PaymentListFragment instance) {
    // The setters do not depend on each other, so the order here matters only if a provider's
    // get() has side effects.
    injectCartContextStorage(instance, cartContextStorageProvider.get());
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectCartContextStorage(PaymentListFragment instance, CartContextStorage cartContextStorage) {
    instance.cartContextStorage = cartContextStorage;
  }

  public static void injectViewModelFactoryProvider(PaymentListFragment instance, MobileShopViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
