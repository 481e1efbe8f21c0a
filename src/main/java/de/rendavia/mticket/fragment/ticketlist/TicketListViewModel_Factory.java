/*
 * Builds a TicketListViewModel for one ticket-list tab per call. The six providers supply the view
 * model's dependencies, and get reads them again on every call. The tab id comes from the caller,
 * so one factory serves every tab. get forwards everything to newInstance, which calls the
 * constructor; create and the constructor only store the providers. It implements no Factory
 * interface, since its get needs the tab argument.
 */
package de.rendavia.mticket.fragment.ticketlist;

import androidx.work.WorkManager;

import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.fragment.login.connect.TConnectRepository;
import de.rendavia.mticket.peer.ticket.TicketMetaRepository;
import de.rendavia.mticket.peer.trip.TripRepository;
import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

/**
 * Dagger factory of TicketListViewModel, written as dagger-compiler writes it.
 */
public final class TicketListViewModel_Factory {
  private final Provider<TripRepository> tripRepositoryProvider;

  private final Provider<TConnectRepository> tConnectRepositoryProvider;

  private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  public TicketListViewModel_Factory(Provider<TripRepository> tripRepositoryProvider, Provider<TConnectRepository> tConnectRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<WorkManager> workManagerProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.tConnectRepositoryProvider = tConnectRepositoryProvider;
    this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
  }

  /**
   * tabId is passed fifth, between the work manager and the network time utils. This follows the
   * view model constructor's parameter order, not the order of this class's fields. Each call
   * fetches fresh values from all six providers.
   */
  public TicketListViewModel get(TicketListTabId tabId) {
    return newInstance(tripRepositoryProvider.get(), tConnectRepositoryProvider.get(), ticketMetaRepositoryProvider.get(), workManagerProvider.get(), tabId, networkTimeUtilsProvider.get(), mobileShopSessionProvider.get());
  }

  public static TicketListViewModel_Factory create(Provider<TripRepository> tripRepositoryProvider, Provider<TConnectRepository> tConnectRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<WorkManager> workManagerProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<MobileShopSession> mobileShopSessionProvider) {
    return new TicketListViewModel_Factory(tripRepositoryProvider, tConnectRepositoryProvider, ticketMetaRepositoryProvider, workManagerProvider, networkTimeUtilsProvider, mobileShopSessionProvider);
  }

  /**
   * Static and free of providers, so code that already holds the dependencies can build a view
   * model directly.
   */
  public static TicketListViewModel newInstance(TripRepository tripRepository, TConnectRepository tConnectRepository, TicketMetaRepository ticketMetaRepository, WorkManager workManager, TicketListTabId tabId, NetworkTimeUtils networkTimeUtils, MobileShopSession mobileShopSession) {
    return new TicketListViewModel(tripRepository, tConnectRepository, ticketMetaRepository, workManager, tabId, networkTimeUtils, mobileShopSession);
  }
}
