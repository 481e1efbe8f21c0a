/*
 * Fills the dependency fields of a TicketDownloadWorker that already exists, instead of passing
 * them through its constructor. Eight providers are held from construction on; injectMembers asks
 * each one for a value at the moment of injection and writes it into the matching field of the
 * worker, in the order dispatchers, ticket meta repository, ticket repository, download state
 * receiver, request handler, network time utilities, storage helper and shop session. The static
 * inject methods do the single assignments and can also be called on their own. The worker's
 * fields must be reachable from this package, since they are set directly.
 */
package de.rendavia.mticket.services.sync.tickets;

import dagger.MembersInjector;

import de.rendavia.mobileservice.ticket.TicketRequestHandler;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.peer.ticket.TicketMetaRepository;
import de.rendavia.mticket.peer.ticket.TicketRepository;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class TicketDownloadWorker_MembersInjector implements MembersInjector<TicketDownloadWorker> {
  /**
   * Each provider field is final and set once in the constructor; a provider may hand out a shared
   * or a fresh object on each get, depending on how it is bound.
   */
  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;

  private final Provider<TicketRepository> ticketRepositoryProvider;

  private final Provider<TicketDownloadStateReceiver> ticketDownloadStateReceiverProvider;

  private final Provider<TicketRequestHandler> ticketRequestHandlerProvider;

  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  private final Provider<TicketStorageHelper> ticketStorageHelperProvider;

  private final Provider<MobileShopSession> mobileShopSessionProvider;

  /**
   * Stores the providers only; none of them is queried until injectMembers runs.
   */
  public TicketDownloadWorker_MembersInjector(Provider<CoDispatchers> coDispatchersProvider,
      Provider<TicketMetaRepository> ticketMetaRepositoryProvider,
      Provider<TicketRepository> ticketRepositoryProvider,
      Provider<TicketDownloadStateReceiver> ticketDownloadStateReceiverProvider,
      Provider<TicketRequestHandler> ticketRequestHandlerProvider,
      Provider<NetworkTimeUtils> networkTimeUtilsProvider,
      Provider<TicketStorageHelper> ticketStorageHelperProvider,
      Provider<MobileShopSession> mobileShopSessionProvider) {
    this.coDispatchersProvider = coDispatchersProvider;
    this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
    this.ticketRepositoryProvider = ticketRepositoryProvider;
    this.ticketDownloadStateReceiverProvider = ticketDownloadStateReceiverProvider;
    this.ticketRequestHandlerProvider = ticketRequestHandlerProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
    this.ticketStorageHelperProvider = ticketStorageHelperProvider;
    this.mobileShopSessionProvider = mobileShopSessionProvider;
  }

  /**
   * Static factory with the same arguments as the constructor, returning the injector behind the
   * MembersInjector interface.
   */
  public static MembersInjector<TicketDownloadWorker> create(
      Provider<CoDispatchers> coDispatchersProvider,
      Provider<TicketMetaRepository> ticketMetaRepositoryProvider,
      Provider<TicketRepository> ticketRepositoryProvider,
      Provider<TicketDownloadStateReceiver> ticketDownloadStateReceiverProvider,
      Provider<TicketRequestHandler> ticketRequestHandlerProvider,
      Provider<NetworkTimeUtils> networkTimeUtilsProvider,
      Provider<TicketStorageHelper> ticketStorageHelperProvider,
      Provider<MobileShopSession> mobileShopSessionProvider) {
    return new TicketDownloadWorker_MembersInjector(coDispatchersProvider, ticketMetaRepositoryProvider, ticketRepositoryProvider, ticketDownloadStateReceiverProvider, ticketRequestHandlerProvider, networkTimeUtilsProvider, ticketStorageHelperProvider, mobileShopSessionProvider);
  }

  /**
   * Nothing is cached between calls: injecting two workers calls get on every provider twice, and
   * any earlier value in a field is overwritten. A provider that throws stops the sequence,
   * leaving the fields after it unchanged.
   */
  @Override
  public void injectMembers(TicketDownloadWorker instance) {
    injectCoDispatchers(instance, coDispatchersProvider.get());
    injectTicketMetaRepository(instance, ticketMetaRepositoryProvider.get());
    injectTicketRepository(instance, ticketRepositoryProvider.get());
    injectTicketDownloadStateReceiver(instance, ticketDownloadStateReceiverProvider.get());
    injectTicketRequestHandler(instance, ticketRequestHandlerProvider.get());
    injectNetworkTimeUtils(instance, networkTimeUtilsProvider.get());
    injectTicketStorageHelper(instance, ticketStorageHelperProvider.get());
    injectMobileShopSession(instance, mobileShopSessionProvider.get());
  }

  /**
   * Writes the field directly without checks, so a null argument simply clears the worker's
   * dispatcher reference.
   */
  public static void injectCoDispatchers(TicketDownloadWorker instance,
      CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }

  public static void injectTicketMetaRepository(TicketDownloadWorker instance,
      TicketMetaRepository ticketMetaRepository) {
    instance.ticketMetaRepository = ticketMetaRepository;
  }

  public static void injectTicketRepository(TicketDownloadWorker instance,
      TicketRepository ticketRepository) {
    instance.ticketRepository = ticketRepository;
  }

  public static void injectTicketDownloadStateReceiver(TicketDownloadWorker instance,
      TicketDownloadStateReceiver ticketDownloadStateReceiver) {
    instance.ticketDownloadStateReceiver = ticketDownloadStateReceiver;
  }

  public static void injectTicketRequestHandler(TicketDownloadWorker instance,
      TicketRequestHandler ticketRequestHandler) {
    instance.ticketRequestHandler = ticketRequestHandler;
  }

  public static void injectNetworkTimeUtils(TicketDownloadWorker instance,
      NetworkTimeUtils networkTimeUtils) {
    instance.networkTimeUtils = networkTimeUtils;
  }

  public static void injectTicketStorageHelper(TicketDownloadWorker instance,
      TicketStorageHelper ticketStorageHelper) {
    instance.ticketStorageHelper = ticketStorageHelper;
  }

  /**
   * Last step of injectMembers; once it returns, all eight fields hold values from their
   * providers.
   */
  public static void injectMobileShopSession(TicketDownloadWorker instance,
      MobileShopSession mobileShopSession) {
    instance.mobileShopSession = mobileShopSession;
  }
}
