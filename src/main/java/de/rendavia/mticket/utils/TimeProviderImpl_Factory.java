/*
 * Dagger factory that builds a TimeProviderImpl from a provided NetworkTimeUtils. create() wraps
 * the provider in a new factory, and get() builds a new instance each call.
 */
package de.rendavia.mticket.utils;

import dagger.internal.Factory;

import de.rendavia.mticket.common.NetworkTimeUtils;

import javax.inject.Provider;

/**
 * Dagger factory of TimeProviderImpl, written as dagger-compiler writes it.
 */
public final class TimeProviderImpl_Factory implements Factory<TimeProviderImpl> {
  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  public TimeProviderImpl_Factory(Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
  }

  @Override
  public TimeProviderImpl get() {
    // The provider is asked on each get(), so whether the NetworkTimeUtils instance is shared
    // depends on how that provider is scoped.
    return newInstance(networkTimeUtilsProvider.get());
  }

  public static TimeProviderImpl_Factory create(Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    return new TimeProviderImpl_Factory(networkTimeUtilsProvider);
  }

  /**
   * Static constructor path for callers that already hold the dependency.
   */
  public static TimeProviderImpl newInstance(NetworkTimeUtils networkTimeUtils) {
    return new TimeProviderImpl(networkTimeUtils);
  }
}
