/*
 * Builds BaseCartViewModel instances from seven providers kept in fields. get resolves six of them
 * to instances on each call. It passes the BuyRequestHandler provider itself, so the view model
 * can fetch a handler per purchase instead of at construction. create and newInstance are static
 * routes to the same constructors for callers that assemble the graph or the view model by hand.
 */
package de.rendavia.mticket;

import dagger.internal.Factory;

import de.rendavia.mobileservice.buy.BuyRequestHandler;
import de.rendavia.mticket.buyticket.credit.CreditRepository;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.fragment.location.LocationRepository;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of BaseCartViewModel, written as dagger-compiler writes it.
 */
public final class BaseCartViewModel_Factory implements Factory<BaseCartViewModel> {
  /**
   * There is one provider per constructor parameter, in constructor order, and none is resolved
   * until get runs.
   */
  private final Provider<LocationRepository> locationRepositoryProvider;

  private final Provider<BuyRequestHandler> buyRequestHandlerProvider;

  private final Provider<CoDispatchers> dispatchersProvider;

  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  private final Provider<TicketStorageHelper> ticketStorageHelperProvider;

  private final Provider<CreditRepository> creditRepositoryProvider;

  private final Provider<MobileShopSession> sessionProvider;

  public BaseCartViewModel_Factory(Provider<LocationRepository> locationRepositoryProvider, Provider<BuyRequestHandler> buyRequestHandlerProvider, Provider<CoDispatchers> dispatchersProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<TicketStorageHelper> ticketStorageHelperProvider, Provider<CreditRepository> creditRepositoryProvider, Provider<MobileShopSession> sessionProvider) {
    this.locationRepositoryProvider = locationRepositoryProvider;
    this.buyRequestHandlerProvider = buyRequestHandlerProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
    this.ticketStorageHelperProvider = ticketStorageHelperProvider;
    this.creditRepositoryProvider = creditRepositoryProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public BaseCartViewModel get() {
    // Each call yields a new view model and queries every resolved provider again. The argument
    // order must match BaseCartViewModel's constructor, whose second parameter is a Provider
    // rather than a handler.
    return newInstance(locationRepositoryProvider.get(), buyRequestHandlerProvider, dispatchersProvider.get(), networkTimeUtilsProvider.get(), ticketStorageHelperProvider.get(), creditRepositoryProvider.get(), sessionProvider.get());
  }

  public static BaseCartViewModel_Factory create(Provider<LocationRepository> locationRepositoryProvider, Provider<BuyRequestHandler> buyRequestHandlerProvider, Provider<CoDispatchers> dispatchersProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<TicketStorageHelper> ticketStorageHelperProvider, Provider<CreditRepository> creditRepositoryProvider, Provider<MobileShopSession> sessionProvider) {
    return new BaseCartViewModel_Factory(locationRepositoryProvider, buyRequestHandlerProvider, dispatchersProvider, networkTimeUtilsProvider, ticketStorageHelperProvider, creditRepositoryProvider, sessionProvider);
  }

  /**
   * newInstance does no lookup of its own and only forwards its arguments, so the caller is
   * responsible for resolving the dependencies and for the lifetime of the result.
   */
  public static BaseCartViewModel newInstance(LocationRepository locationRepository, Provider<BuyRequestHandler> buyRequestHandler, CoDispatchers dispatchers, NetworkTimeUtils networkTimeUtils, TicketStorageHelper ticketStorageHelper, CreditRepository creditRepository, MobileShopSession session) {
    return new BaseCartViewModel(locationRepository, buyRequestHandler, dispatchers, networkTimeUtils, ticketStorageHelper, creditRepository, session);
  }
}
