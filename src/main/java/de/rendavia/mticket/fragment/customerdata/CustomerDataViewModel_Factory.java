/*
 * Dagger factory for CustomerDataViewModel: it keeps providers of CoDispatchers and of the
 * customer data request handler and resolves both only in get(). Each get() builds a new view
 * model; newInstance does the same with values already at hand.
 */
package de.rendavia.mticket.fragment.customerdata;

import dagger.internal.Factory;

import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of CustomerDataViewModel, written as dagger-compiler writes it.
 */
public final class CustomerDataViewModel_Factory implements Factory<CustomerDataViewModel> {
  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<CustomerDataRequestHandler> customerDataRequestHandlerProvider;

  /**
   * Stores the providers without calling them, so nothing is resolved when the factory is built.
   */
  public CustomerDataViewModel_Factory(Provider<CoDispatchers> coDispatchersProvider, Provider<CustomerDataRequestHandler> customerDataRequestHandlerProvider) {
    this.coDispatchersProvider = coDispatchersProvider;
    this.customerDataRequestHandlerProvider = customerDataRequestHandlerProvider;
  }

  @Override
  public CustomerDataViewModel get() {
    // Providers are asked in constructor order, CoDispatchers first, then the request handler.
    return newInstance(coDispatchersProvider.get(), customerDataRequestHandlerProvider.get());
  }

  public static CustomerDataViewModel_Factory create(Provider<CoDispatchers> coDispatchersProvider, Provider<CustomerDataRequestHandler> customerDataRequestHandlerProvider) {
    return new CustomerDataViewModel_Factory(coDispatchersProvider, customerDataRequestHandlerProvider);
  }

  public static CustomerDataViewModel newInstance(CoDispatchers coDispatchers, CustomerDataRequestHandler customerDataRequestHandler) {
    return new CustomerDataViewModel(coDispatchers, customerDataRequestHandler);
  }
}
