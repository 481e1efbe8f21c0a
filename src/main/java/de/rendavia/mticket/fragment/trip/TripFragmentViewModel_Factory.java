package de.rendavia.mticket.fragment.trip;

import javax.inject.Provider;

/**
 * Dagger factory of TripFragmentViewModel, written as dagger-compiler writes it.
 */
public final class TripFragmentViewModel_Factory {
  private final Provider<ConnectTripWithTicketMetaUseCaseImpl> connectTripWithTicketMetaUseCaseProvider;

  public TripFragmentViewModel_Factory(Provider<ConnectTripWithTicketMetaUseCaseImpl> connectTripWithTicketMetaUseCaseProvider) {
    this.connectTripWithTicketMetaUseCaseProvider = connectTripWithTicketMetaUseCaseProvider;
  }

  public TripFragmentViewModel get(Long tripDatabaseId) {
    return newInstance(tripDatabaseId, connectTripWithTicketMetaUseCaseProvider.get());
  }

  public static TripFragmentViewModel_Factory create(Provider<ConnectTripWithTicketMetaUseCaseImpl> connectTripWithTicketMetaUseCaseProvider) {
    return new TripFragmentViewModel_Factory(connectTripWithTicketMetaUseCaseProvider);
  }

  public static TripFragmentViewModel newInstance(Long tripDatabaseId, ConnectTripWithTicketMetaUseCaseImpl connectTripWithTicketMetaUseCase) {
    return new TripFragmentViewModel(tripDatabaseId, connectTripWithTicketMetaUseCase);
  }
}
