/*
 * Builds TripRepositoryImpl for Dagger from a single TripDao provider, asking it for a DAO on each
 * get and constructing a new repository; create and newInstance offer the same steps as static
 * calls.
 */
package de.rendavia.mticket.peer.trip;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of TripRepositoryImpl, written as dagger-compiler writes it.
 */
public final class TripRepositoryImpl_Factory implements Factory<TripRepositoryImpl> {
  private final Provider<TripDao> tripDaoProvider;

  public TripRepositoryImpl_Factory(Provider<TripDao> tripDaoProvider) {
    this.tripDaoProvider = tripDaoProvider;
  }

  @Override
  public TripRepositoryImpl get() {
    return newInstance(tripDaoProvider.get());
  }

  public static TripRepositoryImpl_Factory create(Provider<TripDao> tripDaoProvider) {
    return new TripRepositoryImpl_Factory(tripDaoProvider);
  }

  public static TripRepositoryImpl newInstance(TripDao tripDao) {
    return new TripRepositoryImpl(tripDao);
  }
}
