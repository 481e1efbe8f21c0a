/*
 * Adapts TConnectBrowserViewModel_Factory to the TConnectBrowserViewModel.Factory interface, so a
 * caller passes only a SavedStateHandle and the delegate supplies the rest. Both static methods
 * wrap one new instance in InstanceFactory, so every get on the returned provider yields that same
 * factory object. The two methods differ only in the provider type they declare.
 */
package de.rendavia.mticket.fragment.web.tconnect;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class TConnectBrowserViewModel_Factory_Impl implements TConnectBrowserViewModel.Factory {
  private final TConnectBrowserViewModel_Factory delegateFactory;

  TConnectBrowserViewModel_Factory_Impl(TConnectBrowserViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public TConnectBrowserViewModel create(SavedStateHandle objects) {
    // The parameter named objects is the saved state handle, passed straight through to the
    // delegate.
    return delegateFactory.get(objects);
  }

  public static Provider<TConnectBrowserViewModel.Factory> create(
      TConnectBrowserViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new TConnectBrowserViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<TConnectBrowserViewModel.Factory> createFactoryProvider(
      TConnectBrowserViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new TConnectBrowserViewModel_Factory_Impl(delegateFactory));
  }
}
