/*
 * Builds a BuyRequestUseCase for Dagger from six dependencies: a Context, the shop session, the
 * buy request handler, NetworkTimeUtils, the ticket storage helper and the credit repository.
 * create simply stores the providers. get() asks every provider once per call, in that order, and
 * hands the values to newInstance, which calls the constructor. Each call to get() returns a new
 * use case.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;

import dagger.internal.Factory;

import de.rendavia.mobileservice.buy.BuyRequestHandler;
import de.rendavia.mticket.buyticket.credit.CreditRepository;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.session.MobileShopSession;

import javax.inject.Provider;

/**
 * Dagger factory of BuyRequestUseCase, written as dagger-compiler writes it.
 */
public final class BuyRequestUseCase_Factory implements Factory<BuyRequestUseCase> {
  private final Provider<Context> contextProvider;

  private final Provider<MobileShopSession> sessionProvider;

  private final Provider<BuyRequestHandler> buyRequestHandlerProvider;

  private final Provider<NetworkTimeUtils> networkTimeUtilsProvider;

  private final Provider<TicketStorageHelper> ticketStorageHelperProvider;

  private final Provider<CreditRepository> creditRepositoryProvider;

  /**
   * The parameter order is the same here, in create, in get() and in newInstance, and it follows
   * the BuyRequestUseCase constructor. Adding or removing a dependency means changing all four
   * places plus a field.
   */
  public BuyRequestUseCase_Factory(Provider<Context> contextProvider, Provider<MobileShopSession> sessionProvider, Provider<BuyRequestHandler> buyRequestHandlerProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<TicketStorageHelper> ticketStorageHelperProvider, Provider<CreditRepository> creditRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.buyRequestHandlerProvider = buyRequestHandlerProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
    this.ticketStorageHelperProvider = ticketStorageHelperProvider;
    this.creditRepositoryProvider = creditRepositoryProvider;
  }

  @Override
  public BuyRequestUseCase get() {
    // If any provider throws, the providers after it are not asked and no use case is made.
    return newInstance(contextProvider.get(), sessionProvider.get(), buyRequestHandlerProvider.get(), networkTimeUtilsProvider.get(), ticketStorageHelperProvider.get(), creditRepositoryProvider.get());
  }

  public static BuyRequestUseCase_Factory create(Provider<Context> contextProvider, Provider<MobileShopSession> sessionProvider, Provider<BuyRequestHandler> buyRequestHandlerProvider, Provider<NetworkTimeUtils> networkTimeUtilsProvider, Provider<TicketStorageHelper> ticketStorageHelperProvider, Provider<CreditRepository> creditRepositoryProvider) {
    return new BuyRequestUseCase_Factory(contextProvider, sessionProvider, buyRequestHandlerProvider, networkTimeUtilsProvider, ticketStorageHelperProvider, creditRepositoryProvider);
  }

  /**
   * Lets a caller that already holds all six values build a use case without going through
   * providers.
   */
  public static BuyRequestUseCase newInstance(Context context, MobileShopSession session, BuyRequestHandler buyRequestHandler, NetworkTimeUtils networkTimeUtils, TicketStorageHelper ticketStorageHelper, CreditRepository creditRepository) {
    return new BuyRequestUseCase(context, session, buyRequestHandler, networkTimeUtils, ticketStorageHelper, creditRepository);
  }
}
