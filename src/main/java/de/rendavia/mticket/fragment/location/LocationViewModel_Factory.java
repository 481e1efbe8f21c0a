/*
 * Depends on the LocationRepository interface, so whichever implementation the graph binds is
 * used. get() asks the provider on every call and hands the result to newInstance. create() wraps
 * a provider. newInstance builds the view model directly from a repository.
 */
package de.rendavia.mticket.fragment.location;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of LocationViewModel, written as dagger-compiler writes it.
 */
public final class LocationViewModel_Factory implements Factory<LocationViewModel> {
  private final Provider<LocationRepository> locationRepositoryProvider;

  public LocationViewModel_Factory(Provider<LocationRepository> locationRepositoryProvider) {
    this.locationRepositoryProvider = locationRepositoryProvider;
  }

  @Override
  public LocationViewModel get() {
    return newInstance(locationRepositoryProvider.get());
  }

  public static LocationViewModel_Factory create(Provider<LocationRepository> locationRepositoryProvider) {
    return new LocationViewModel_Factory(locationRepositoryProvider);
  }

  public static LocationViewModel newInstance(LocationRepository locationRepository) {
    return new LocationViewModel(locationRepository);
  }
}
