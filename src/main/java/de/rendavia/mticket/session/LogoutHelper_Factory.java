/*
 * Builds LogoutHelper instances for Dagger. The constructor, or create, stores nine providers. get
 * reads every one of them and passes the values to newInstance, which calls the LogoutHelper
 * constructor. No instance is kept between calls.
 */
package de.rendavia.mticket.session;

import dagger.internal.Factory;

import android.content.Context;
import de.rendavia.mticket.buyticket.credit.CreditRepository;
import de.rendavia.mticket.buyticket.dashboard.topseller.TopSellerRepository;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.peer.storage.StorageRepository;
import de.rendavia.mticket.peer.ticket.TicketMetaRepository;
import de.rendavia.mticket.peer.ticket.TicketRepository;
import de.rendavia.mticket.peer.trip.TripRepository;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of LogoutHelper, written as dagger-compiler writes it.
 */
public final class LogoutHelper_Factory implements Factory<LogoutHelper> {
  /**
   * There is one provider per constructor parameter of LogoutHelper, in the same order. The
   * providers are only read in get, so creating this factory obtains no dependencies.
   */
  private final Provider<Context> contextProvider;
  private final Provider<StorageRepository> storageRepositoryProvider;
  private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;
  private final Provider<TicketRepository> ticketRepositoryProvider;
  private final Provider<CreditRepository> creditRepositoryProvider;
  private final Provider<TripRepository> tripRepositoryProvider;
  private final Provider<TopSellerRepository> topSellerRepositoryProvider;
  private final Provider<CartContextStorage> cartContextStorageProvider;
  private final Provider<CoDispatchers> coDispatchersProvider;

  /**
   * The providers are stored unchanged. None is checked for null here, so a null provider only
   * fails once get reads it.
   */
  public LogoutHelper_Factory(Provider<Context> contextProvider, Provider<StorageRepository> storageRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<TicketRepository> ticketRepositoryProvider, Provider<CreditRepository> creditRepositoryProvider, Provider<TripRepository> tripRepositoryProvider, Provider<TopSellerRepository> topSellerRepositoryProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.contextProvider = contextProvider;
    this.storageRepositoryProvider = storageRepositoryProvider;
    this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
    this.ticketRepositoryProvider = ticketRepositoryProvider;
    this.creditRepositoryProvider = creditRepositoryProvider;
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.topSellerRepositoryProvider = topSellerRepositoryProvider;
    this.cartContextStorageProvider = cartContextStorageProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  /**
   * Each call returns a new LogoutHelper and asks every provider again. Whether the repositories
   * behind it are shared depends on how those providers are bound.
   */
  @Override
  public LogoutHelper get() {
    // Providers are read from left to right. If one throws, no LogoutHelper is built.
    return newInstance(contextProvider.get(), storageRepositoryProvider.get(), ticketMetaRepositoryProvider.get(), ticketRepositoryProvider.get(), creditRepositoryProvider.get(), tripRepositoryProvider.get(), topSellerRepositoryProvider.get(), cartContextStorageProvider.get(), coDispatchersProvider.get());
  }

  /**
   * This is the static counterpart of the constructor and takes the same nine providers in the
   * same order.
   */
  public static LogoutHelper_Factory create(Provider<Context> contextProvider, Provider<StorageRepository> storageRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<TicketRepository> ticketRepositoryProvider, Provider<CreditRepository> creditRepositoryProvider, Provider<TripRepository> tripRepositoryProvider, Provider<TopSellerRepository> topSellerRepositoryProvider, Provider<CartContextStorage> cartContextStorageProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new LogoutHelper_Factory(contextProvider, storageRepositoryProvider, ticketMetaRepositoryProvider, ticketRepositoryProvider, creditRepositoryProvider, tripRepositoryProvider, topSellerRepositoryProvider, cartContextStorageProvider, coDispatchersProvider);
  }

  /**
   * All nine parameter types differ, so reordering the LogoutHelper constructor makes this call
   * fail to compile rather than pass a repository into the wrong slot. Adding a constructor
   * parameter needs a matching argument, provider field and get call here.
   */
  public static LogoutHelper newInstance(Context context, StorageRepository storageRepository, TicketMetaRepository ticketMetaRepository, TicketRepository ticketRepository, CreditRepository creditRepository, TripRepository tripRepository, TopSellerRepository topSellerRepository, CartContextStorage cartContextStorage, CoDispatchers coDispatchers) {
    return new LogoutHelper(context, storageRepository, ticketMetaRepository, ticketRepository, creditRepository, tripRepository, topSellerRepository, cartContextStorage, coDispatchers);
  }
}
