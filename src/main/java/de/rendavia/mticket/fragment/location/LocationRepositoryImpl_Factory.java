/*
 * get() takes a LocationDao from the stored provider on every call and passes it to newInstance,
 * which calls the constructor. create() builds a factory around a provider. newInstance serves
 * callers that already hold a DAO.
 */
package de.rendavia.mticket.fragment.location;

import dagger.internal.Factory;

import de.rendavia.mticket.dao.LocationDao;

import javax.inject.Provider;

/**
 * Dagger factory of LocationRepositoryImpl, written as dagger-compiler writes it.
 */
public final class LocationRepositoryImpl_Factory implements Factory<LocationRepositoryImpl> {
  private final Provider<LocationDao> locationDaoProvider;

  public LocationRepositoryImpl_Factory(Provider<LocationDao> locationDaoProvider) {
    this.locationDaoProvider = locationDaoProvider;
  }

  @Override
  public LocationRepositoryImpl get() {
    return newInstance(locationDaoProvider.get());
  }

  public static LocationRepositoryImpl_Factory create(Provider<LocationDao> locationDaoProvider) {
    return new LocationRepositoryImpl_Factory(locationDaoProvider);
  }

  public static LocationRepositoryImpl newInstance(LocationDao locationDao) {
    return new LocationRepositoryImpl(locationDao);
  }
}
