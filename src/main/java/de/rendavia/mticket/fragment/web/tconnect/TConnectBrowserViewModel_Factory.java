/*
 * Builds TConnectBrowserViewModel instances that need a SavedStateHandle supplied at creation
 * time, next to four injected dependencies. On each get, the repository and the session are
 * resolved from their providers at once. The two request handlers are wrapped in DoubleCheck.lazy
 * instead, so they are fetched only when the view model first uses them and are then kept for that
 * instance. create builds the factory from providers, and newInstance does the plain constructor
 * call with values already resolved.
 */
package de.rendavia.mticket.fragment.web.tconnect;

import androidx.lifecycle.SavedStateHandle;

import dagger.Lazy;
import dagger.internal.DoubleCheck;

import de.rendavia.mobileservice.customer.datafields.CustomerDataRequestHandler;
import de.rendavia.mobileservice.tconnect.TConnectRequestHandler;
import de.rendavia.mticket.fragment.login.connect.TConnectRepository;
import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

public final class TConnectBrowserViewModel_Factory {
  private final Provider<TConnectRepository> tConnectRepositoryProvider;

  private final Provider<MobileShopSession> sessionProvider;

  private final Provider<TConnectRequestHandler> tConnectHandlerProvider;

  private final Provider<CustomerDataRequestHandler> customerDataHandlerProvider;

  /**
   * Only providers are stored here, so nothing is resolved until get is called.
   */
  public TConnectBrowserViewModel_Factory(
      Provider<TConnectRepository> tConnectRepositoryProvider,
      Provider<MobileShopSession> sessionProvider,
      Provider<TConnectRequestHandler> tConnectHandlerProvider,
      Provider<CustomerDataRequestHandler> customerDataHandlerProvider) {
    this.tConnectRepositoryProvider = tConnectRepositoryProvider;
    this.sessionProvider = sessionProvider;
    this.tConnectHandlerProvider = tConnectHandlerProvider;
    this.customerDataHandlerProvider = customerDataHandlerProvider;
  }

  public TConnectBrowserViewModel get(SavedStateHandle savedStateHandle) {
    // Each call makes fresh Lazy wrappers, so a handler is cached per view model. Two view models
    // share a handler only if the underlying provider itself returns the same object.
    return newInstance(tConnectRepositoryProvider.get(), sessionProvider.get(), DoubleCheck.lazy(tConnectHandlerProvider), DoubleCheck.lazy(customerDataHandlerProvider), savedStateHandle);
  }

  public static TConnectBrowserViewModel_Factory create(
      Provider<TConnectRepository> tConnectRepositoryProvider,
      Provider<MobileShopSession> sessionProvider,
      Provider<TConnectRequestHandler> tConnectHandlerProvider,
      Provider<CustomerDataRequestHandler> customerDataHandlerProvider) {
    return new TConnectBrowserViewModel_Factory(tConnectRepositoryProvider, sessionProvider, tConnectHandlerProvider, customerDataHandlerProvider);
  }

  public static TConnectBrowserViewModel newInstance(TConnectRepository tConnectRepository,
      MobileShopSession session, Lazy<TConnectRequestHandler> tConnectHandler,
      Lazy<CustomerDataRequestHandler> customerDataHandler, SavedStateHandle savedStateHandle) {
    return new TConnectBrowserViewModel(tConnectRepository, session, tConnectHandler, customerDataHandler, savedStateHandle);
  }
}
