package de.rendavia.mticket.fragment.trip;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TripFragment_MembersInjector implements MembersInjector<TripFragment> {
  private final Provider<TripViewModelModule.TripFragmentViewModelFactory> viewModelFactoryProviderProvider;

  public TripFragment_MembersInjector(Provider<TripViewModelModule.TripFragmentViewModelFactory> viewModelFactoryProviderProvider) {
    this.viewModelFactoryProviderProvider = viewModelFactoryProviderProvider;
  }

  public static MembersInjector<TripFragment> create(Provider<TripViewModelModule.TripFragmentViewModelFactory> viewModelFactoryProviderProvider) {
    return new TripFragment_MembersInjector(viewModelFactoryProviderProvider);
  }

  @Override
  public void injectMembers(TripFragment instance) {
    injectViewModelFactoryProvider(instance, viewModelFactoryProviderProvider.get());
  }

  public static void injectViewModelFactoryProvider(TripFragment instance, TripViewModelModule.TripFragmentViewModelFactory viewModelFactoryProvider) {
    instance.viewModelFactoryProvider = viewModelFactoryProvider;
  }
}
