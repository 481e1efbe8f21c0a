/*
 * Builds NetworkTimeUtilsImpl for Dagger from a Provider of the TimeProvider. create builds the
 * factory, and newInstance lets a caller pass a TimeProvider directly.
 */
package de.rendavia.mticket.common;

import dagger.internal.Factory;

import de.rendavia.networktime.TimeProvider;

import javax.inject.Provider;

/**
 * Dagger factory of NetworkTimeUtilsImpl, written as dagger-compiler writes it.
 */
public final class NetworkTimeUtilsImpl_Factory implements Factory<NetworkTimeUtilsImpl> {
  private final Provider<TimeProvider> timeProvider;

  public NetworkTimeUtilsImpl_Factory(Provider<TimeProvider> timeProvider) {
    this.timeProvider = timeProvider;
  }

  @Override
  public NetworkTimeUtilsImpl get() {
    // This method makes a new instance on every call, whatever the @Singleton annotation on the
    // class says. Sharing one instance therefore depends on how the component uses this factory.
    return newInstance(timeProvider.get());
  }

  public static NetworkTimeUtilsImpl_Factory create(Provider<TimeProvider> timeProvider) {
    return new NetworkTimeUtilsImpl_Factory(timeProvider);
  }

  public static NetworkTimeUtilsImpl newInstance(TimeProvider timeProvider) {
    return new NetworkTimeUtilsImpl(timeProvider);
  }
}
