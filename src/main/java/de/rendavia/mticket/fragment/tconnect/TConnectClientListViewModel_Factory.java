/*
 * Creates TConnectClientListViewModel instances. get() resolves the TConnectRequestHandler and
 * delegates to newInstance, so each call yields a new view model.
 */
package de.rendavia.mticket.fragment.tconnect;

import dagger.internal.Factory;

import de.rendavia.mobileservice.tconnect.TConnectRequestHandler;

import javax.inject.Provider;

public final class TConnectClientListViewModel_Factory implements Factory<TConnectClientListViewModel> {
  private final Provider<TConnectRequestHandler> requestHandlerProvider;

  public TConnectClientListViewModel_Factory(
      Provider<TConnectRequestHandler> requestHandlerProvider) {
    this.requestHandlerProvider = requestHandlerProvider;
  }

  @Override
  public TConnectClientListViewModel get() {
    // The provider is resolved on each call, so the handler is only looked up when a view model is
    // actually requested.
    return newInstance(requestHandlerProvider.get());
  }

  public static TConnectClientListViewModel_Factory create(
      Provider<TConnectRequestHandler> requestHandlerProvider) {
    return new TConnectClientListViewModel_Factory(requestHandlerProvider);
  }

  public static TConnectClientListViewModel newInstance(TConnectRequestHandler requestHandler) {
    return new TConnectClientListViewModel(requestHandler);
  }
}
