/*
 * Implements the factory interface for MobileShopViewModelSavedStateHandleFactory by forwarding
 * each create call to a delegate factory's get method. The two static methods wrap a single
 * instance of this class in an InstanceFactory, so Dagger can inject the factory interface through
 * a provider.
 */
package de.rendavia.mticket.viewmodels;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistryOwner;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class MobileShopViewModelSavedStateHandleFactory_Factory_Impl implements MobileShopViewModelSavedStateHandleFactory.Factory {
  private final MobileShopViewModelSavedStateHandleFactory_Factory delegateFactory;

  MobileShopViewModelSavedStateHandleFactory_Factory_Impl(
      MobileShopViewModelSavedStateHandleFactory_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public MobileShopViewModelSavedStateHandleFactory create(SavedStateRegistryOwner owner,
      Bundle defaultArgs) {
    // Both arguments go to the delegate unchanged, and this class adds no state or checks of its
    // own.
    return delegateFactory.get(owner, defaultArgs);
  }

  public static Provider<MobileShopViewModelSavedStateHandleFactory.Factory> create(
      MobileShopViewModelSavedStateHandleFactory_Factory delegateFactory) {
    return InstanceFactory.create(new MobileShopViewModelSavedStateHandleFactory_Factory_Impl(delegateFactory));
  }

  /**
   * Does the same wrapping as create, but returns Dagger's own Provider type for callers that need
   * it.
   */
  public static dagger.internal.Provider<MobileShopViewModelSavedStateHandleFactory.Factory> createFactoryProvider(
      MobileShopViewModelSavedStateHandleFactory_Factory delegateFactory) {
    return InstanceFactory.create(new MobileShopViewModelSavedStateHandleFactory_Factory_Impl(delegateFactory));
  }
}
