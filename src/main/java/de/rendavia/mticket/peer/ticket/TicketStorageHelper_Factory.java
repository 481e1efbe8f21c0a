/*
 * Builds TicketStorageHelper for Dagger from six providers: context, ticket repository, meta
 * repository, log message repository, coroutine scope and dispatchers. get takes one value from
 * each provider and passes the values to newInstance in constructor order. The helper class is
 * marked Singleton, but get itself builds a new helper on every call. Keeping a single instance is
 * left to the component that holds this factory.
 */
package de.rendavia.mticket.peer.ticket;

import dagger.internal.Factory;

import android.content.Context;
import de.rendavia.mticket.common.LogMessageRepository;
import de.rendavia.mticket.utils.CoDispatchers;
import kotlinx.coroutines.CoroutineScope;

import javax.inject.Provider;

/**
 * Dagger factory of TicketStorageHelper, written as dagger-compiler writes it.
 */
public final class TicketStorageHelper_Factory implements Factory<TicketStorageHelper> {
  private final Provider<Context> contextProvider;
  private final Provider<TicketRepository> ticketRepositoryProvider;
  private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;
  private final Provider<LogMessageRepository> logMessageRepositoryProvider;
  /**
   * Supplies the CoroutineScope in which the helper launches its background storing, deleting and
   * loading work.
   */
  private final Provider<CoroutineScope> scopeProvider;
  private final Provider<CoDispatchers> coDispatchersProvider;

  public TicketStorageHelper_Factory(Provider<Context> contextProvider, Provider<TicketRepository> ticketRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<LogMessageRepository> logMessageRepositoryProvider, Provider<CoroutineScope> scopeProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.contextProvider = contextProvider;
    this.ticketRepositoryProvider = ticketRepositoryProvider;
    this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
    this.logMessageRepositoryProvider = logMessageRepositoryProvider;
    this.scopeProvider = scopeProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  @Override
  public TicketStorageHelper get() {
    // Every call takes a new value from each of the six providers, in constructor order.
    return newInstance(contextProvider.get(), ticketRepositoryProvider.get(), ticketMetaRepositoryProvider.get(), logMessageRepositoryProvider.get(), scopeProvider.get(), coDispatchersProvider.get());
  }

  /**
   * Only stores the providers; no provider is asked for a value until get runs.
   */
  public static TicketStorageHelper_Factory create(Provider<Context> contextProvider, Provider<TicketRepository> ticketRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<LogMessageRepository> logMessageRepositoryProvider, Provider<CoroutineScope> scopeProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new TicketStorageHelper_Factory(contextProvider, ticketRepositoryProvider, ticketMetaRepositoryProvider, logMessageRepositoryProvider, scopeProvider, coDispatchersProvider);
  }

  public static TicketStorageHelper newInstance(Context context, TicketRepository ticketRepository, TicketMetaRepository ticketMetaRepository, LogMessageRepository logMessageRepository, CoroutineScope scope, CoDispatchers coDispatchers) {
    return new TicketStorageHelper(context, ticketRepository, ticketMetaRepository, logMessageRepository, scope, coDispatchers);
  }
}
