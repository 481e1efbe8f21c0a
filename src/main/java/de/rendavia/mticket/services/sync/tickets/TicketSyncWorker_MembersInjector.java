/*
 * Fills ten fields of an already constructed TicketSyncWorker for Dagger. The constructor, or
 * create, stores one Provider per dependency. injectMembers then asks each provider for a value
 * and passes it to the matching static inject method, which assigns the worker's field directly.
 * The fields do not depend on each other, and the injector keeps no state besides the providers,
 * so the only order is the one injectMembers uses. Because the static methods write the fields by
 * name, the worker's fields must keep these names and types and stay visible to this package.
 */
package de.rendavia.mticket.services.sync.tickets;

import dagger.MembersInjector;

import de.rendavia.mobileservice.sync.SyncRequestHandler;
import de.rendavia.mobileservice.ticket.TicketRequestHandler;
import de.rendavia.mticket.buyticket.credit.CreditRepository;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.peer.ticket.TicketMetaRepository;
import de.rendavia.mticket.peer.ticket.TicketRepository;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.peer.trip.TripRepository;
import de.rendavia.mticket.services.resources.ResourceDownloadUseCase;
import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

/**
 * Because it implements Dagger's MembersInjector, one instance can inject any number of workers.
 * Each call asks the providers again, so whether two workers share an object depends on how each
 * provider is bound.
 */
public final class TicketSyncWorker_MembersInjector implements MembersInjector<TicketSyncWorker> {
  /**
   * There is one provider per injected field. Each is read only inside injectMembers and never in
   * the constructor, so building this injector obtains no dependencies.
   */
  private final Provider<NetworkTimeUtils> mNetworkTimeUtilsProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  private final Provider<SyncRequestHandler> syncRequestHandlerProvider;

  private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;

  private final Provider<TicketRepository> ticketRepositoryProvider;

  private final Provider<CreditRepository> creditRepositoryProvider;

  private final Provider<TripRepository> tripRepositoryProvider;

  private final Provider<ResourceDownloadUseCase> resourceDownloadUseCaseProvider;

  private final Provider<TicketRequestHandler> ticketRequestHandlerProvider;

  private final Provider<TicketStorageHelper> ticketStorageHelperProvider;

  public TicketSyncWorker_MembersInjector(Provider<NetworkTimeUtils> mNetworkTimeUtilsProvider, Provider<MobileShopSession> mobileShopSessionProvider, Provider<SyncRequestHandler> syncRequestHandlerProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<TicketRepository> ticketRepositoryProvider, Provider<CreditRepository> creditRepositoryProvider, Provider<TripRepository> tripRepositoryProvider, Provider<ResourceDownloadUseCase> resourceDownloadUseCaseProvider, Provider<TicketRequestHandler> ticketRequestHandlerProvider, Provider<TicketStorageHelper> ticketStorageHelperProvider) {
    this.mNetworkTimeUtilsProvider = mNetworkTimeUtilsProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
    this.syncRequestHandlerProvider = syncRequestHandlerProvider;
    this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
    this.ticketRepositoryProvider = ticketRepositoryProvider;
    this.creditRepositoryProvider = creditRepositoryProvider;
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.resourceDownloadUseCaseProvider = resourceDownloadUseCaseProvider;
    this.ticketRequestHandlerProvider = ticketRequestHandlerProvider;
    this.ticketStorageHelperProvider = ticketStorageHelperProvider;
  }

  /**
   * This static entry point takes the same ten providers in the same order as the constructor. All
   * ten Provider types differ, so passing the arguments in the wrong order fails to compile
   * instead of crossing the dependencies.
   */
  public static MembersInjector<TicketSyncWorker> create(Provider<NetworkTimeUtils> mNetworkTimeUtilsProvider, Provider<MobileShopSession> mobileShopSessionProvider, Provider<SyncRequestHandler> syncRequestHandlerProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<TicketRepository> ticketRepositoryProvider, Provider<CreditRepository> creditRepositoryProvider, Provider<TripRepository> tripRepositoryProvider, Provider<ResourceDownloadUseCase> resourceDownloadUseCaseProvider, Provider<TicketRequestHandler> ticketRequestHandlerProvider, Provider<TicketStorageHelper> ticketStorageHelperProvider) {
    return new TicketSyncWorker_MembersInjector(mNetworkTimeUtilsProvider, mobileShopSessionProvider, syncRequestHandlerProvider, ticketMetaRepositoryProvider, ticketRepositoryProvider, creditRepositoryProvider, tripRepositoryProvider, resourceDownloadUseCaseProvider, ticketRequestHandlerProvider, ticketStorageHelperProvider);
  }

  /**
   * This overrides the single MembersInjector method. It sets all ten fields and replaces any
   * value a field held before.
   */
  @Override
  public void injectMembers(TicketSyncWorker instance) {
    // Each get() runs right before its assignment. If a provider throws, the fields later in this
    // list stay unset while the earlier ones are already filled.
    injectMNetworkTimeUtils(instance, mNetworkTimeUtilsProvider.get());
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
    injectSyncRequestHandler(instance, syncRequestHandlerProvider.get());
    injectTicketMetaRepository(instance, ticketMetaRepositoryProvider.get());
    injectTicketRepository(instance, ticketRepositoryProvider.get());
    injectCreditRepository(instance, creditRepositoryProvider.get());
    injectTripRepository(instance, tripRepositoryProvider.get());
    injectResourceDownloadUseCase(instance, resourceDownloadUseCaseProvider.get());
    injectTicketRequestHandler(instance, ticketRequestHandlerProvider.get());
    injectTicketStorageHelper(instance, ticketStorageHelperProvider.get());
  }

  /**
   * Each static inject method sets one field and can be called on its own. None of them checks for
   * null, so a null argument is stored as it is.
   */
  public static void injectMNetworkTimeUtils(TicketSyncWorker instance, NetworkTimeUtils mNetworkTimeUtils) {
    instance.mNetworkTimeUtils = mNetworkTimeUtils;
  }

  public static void injectMobileShopSession(TicketSyncWorker instance, MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }

  public static void injectSyncRequestHandler(TicketSyncWorker instance, SyncRequestHandler syncRequestHandler) {
    instance.syncRequestHandler = syncRequestHandler;
  }

  public static void injectTicketMetaRepository(TicketSyncWorker instance, TicketMetaRepository ticketMetaRepository) {
    instance.ticketMetaRepository = ticketMetaRepository;
  }

  public static void injectTicketRepository(TicketSyncWorker instance, TicketRepository ticketRepository) {
    instance.ticketRepository = ticketRepository;
  }

  public static void injectCreditRepository(TicketSyncWorker instance, CreditRepository creditRepository) {
    instance.creditRepository = creditRepository;
  }

  public static void injectTripRepository(TicketSyncWorker instance, TripRepository tripRepository) {
    instance.tripRepository = tripRepository;
  }

  public static void injectResourceDownloadUseCase(TicketSyncWorker instance, ResourceDownloadUseCase resourceDownloadUseCase) {
    instance.resourceDownloadUseCase = resourceDownloadUseCase;
  }

  public static void injectTicketRequestHandler(TicketSyncWorker instance, TicketRequestHandler ticketRequestHandler) {
    instance.ticketRequestHandler = ticketRequestHandler;
  }

  public static void injectTicketStorageHelper(TicketSyncWorker instance, TicketStorageHelper ticketStorageHelper) {
    instance.ticketStorageHelper = ticketStorageHelper;
  }
}
