/*
 * Dagger members injector that fills five fields of a CustomerOptionItemHelper: the session, the
 * TConnect repository, the dispatchers, a coroutine scope and the customer-data request handler.
 * The providers are kept from construction, and injectMembers takes one value from each and
 * assigns it through the static inject methods. Those methods can also be called directly by code
 * that already holds the values. The fields are assigned by direct access, so they must be visible
 * to this class.
 */
package de.rendavia.mticket.options.items;

import dagger.MembersInjector;

import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler;
import de.rendavia.mticket.fragment.login.connect.TConnectRepository;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CustomerOptionItemHelper_MembersInjector implements MembersInjector<CustomerOptionItemHelper> {
  // Providers are only stored at this point; no value is requested until injectMembers runs.
  private final Provider<MobileShopSession> mobileShopSessionProvider;

  private final Provider<TConnectRepository> tConnectRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<CustomerDataRequestHandler> customerDataHandlerProvider;

  public CustomerOptionItemHelper_MembersInjector(
      Provider<MobileShopSession> mobileShopSessionProvider,
      Provider<TConnectRepository> tConnectRepositoryProvider,
      Provider<CoDispatchers> coDispatchersProvider, Provider<CoroutineScope> scopeProvider,
      Provider<CustomerDataRequestHandler> customerDataHandlerProvider) {
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.tConnectRepositoryProvider = tConnectRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.scopeProvider = scopeProvider;
    this.customerDataHandlerProvider = customerDataHandlerProvider;
  }

  public static MembersInjector<CustomerOptionItemHelper> create(
      Provider<MobileShopSession> mobileShopSessionProvider,
      Provider<TConnectRepository> tConnectRepositoryProvider,
      Provider<CoDispatchers> coDispatchersProvider, Provider<CoroutineScope> scopeProvider,
      Provider<CustomerDataRequestHandler> customerDataHandlerProvider) {
    return new CustomerOptionItemHelper_MembersInjector(mobileShopSessionProvider, tConnectRepositoryProvider, coDispatchersProvider, scopeProvider, customerDataHandlerProvider);
  }

  @Override
  public void injectMembers(CustomerOptionItemHelper instance) {
    // Sets the fields in this fixed order, with one get per provider on each call. Injecting the
    // same helper again overwrites every field with whatever the providers return on that call.
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectTConnectRepository(instance, tConnectRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
    injectScope(instance, scopeProvider.get());
    injectCustomerDataHandler(instance, customerDataHandlerProvider.get());
  }

  public static void injectMobileShopSession(CustomerOptionItemHelper instance,
      MobileShopSession mobileShopSession) {
    // The static setters assign without any null check, so passing null leaves that field null.
    instance.mobileShopSession = mobileShopSession;
  }

  public static void injectTConnectRepository(CustomerOptionItemHelper instance,
      TConnectRepository tConnectRepository) {
    instance.tConnectRepository = tConnectRepository;
  }

  public static void injectCoDispatchers(CustomerOptionItemHelper instance,
      CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }

  public static void injectScope(CustomerOptionItemHelper instance, CoroutineScope scope) {
    instance.scope = scope;
  }

  public static void injectCustomerDataHandler(CustomerOptionItemHelper instance,
      CustomerDataRequestHandler customerDataHandler) {
    instance.customerDataHandler = customerDataHandler;
  }
}
