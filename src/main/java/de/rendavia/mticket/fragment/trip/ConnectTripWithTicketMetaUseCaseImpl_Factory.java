package de.rendavia.mticket.fragment.trip;

import dagger.internal.Factory;

import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.peer.ticket.TicketMetaRepository;
import de.rendavia.mticket.peer.trip.TripRepository;

import javax.inject.Provider;

/**
 * Dagger factory of ConnectTripWithTicketMetaUseCaseImpl, written as dagger-compiler writes it.
 */
public final class ConnectTripWithTicketMetaUseCaseImpl_Factory implements Factory<ConnectTripWithTicketMetaUseCaseImpl> {
  private final Provider<TripRepository> tripRepositoryProvider;

  private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;

  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  public ConnectTripWithTicketMetaUseCaseImpl_Factory(Provider<TripRepository> tripRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
  }

  @Override
  public ConnectTripWithTicketMetaUseCaseImpl get() {
    return newInstance(tripRepositoryProvider.get(), ticketMetaRepositoryProvider.get(), networkTimeUtilsProvider.get());
  }

  public static ConnectTripWithTicketMetaUseCaseImpl_Factory create(Provider<TripRepository> tripRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider) {
    return new ConnectTripWithTicketMetaUseCaseImpl_Factory(tripRepositoryProvider, ticketMetaRepositoryProvider, networkTimeUtilsProvider);
  }

  public static ConnectTripWithTicketMetaUseCaseImpl newInstance(TripRepository tripRepository, TicketMetaRepository ticketMetaRepository, NetworkTimeUtils networkTimeUtils) {
    return new ConnectTripWithTicketMetaUseCaseImpl(tripRepository, ticketMetaRepository, networkTimeUtils);
  }
}
