/*
 * Adapts a `TripFragmentViewModel_Factory` to the `TripFragmentViewModelFactory` interface, so
 * callers can create a `TripFragmentViewModel` for a given trip database id. The static methods
 * wrap one adapter instance in a Dagger `InstanceFactory`, so the provider returns that same
 * adapter every time.
 */
package de.rendavia.mticket.fragment.trip;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class TripViewModelModule_TripFragmentViewModelFactory_Impl implements TripViewModelModule.TripFragmentViewModelFactory {
  private final TripFragmentViewModel_Factory delegateFactory;

  TripViewModelModule_TripFragmentViewModelFactory_Impl(TripFragmentViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public TripFragmentViewModel create(long tripDatabaseId) {
    // The id is passed straight to the delegate, which builds a new view model for that trip on
    // each call.
    return delegateFactory.get(tripDatabaseId);
  }

  public static Provider<TripViewModelModule.TripFragmentViewModelFactory> create(TripFragmentViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new TripViewModelModule_TripFragmentViewModelFactory_Impl(delegateFactory));
  }

  /**
   * Same as `create` above, but typed as Dagger's own `Provider` instead of
   * `javax.inject.Provider`.
   */
  public static dagger.internal.Provider<TripViewModelModule.TripFragmentViewModelFactory> createFactoryProvider(
      TripFragmentViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new TripViewModelModule_TripFragmentViewModelFactory_Impl(delegateFactory));
  }
}
