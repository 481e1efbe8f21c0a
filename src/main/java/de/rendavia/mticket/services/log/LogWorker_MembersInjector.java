/*
 * Fills the three injected fields of an existing LogWorker: the log message repository, the log
 * request handler and the network time utility. Each comes from its own provider, which is asked
 * for a value only when injectMembers runs. A static setter writes each value, and other code can
 * also call these setters with a single value.
 */
package de.rendavia.mticket.services.log;

import dagger.MembersInjector;

import de.rendavia.mobileservice.log.LogRequestHandler;
import de.rendavia.mticket.common.LogMessageRepository;
import de.rendavia.mticket.common.NetworkTimeUtilsImpl;

import javax.inject.Provider;

public final class LogWorker_MembersInjector implements MembersInjector<LogWorker> {
  private final Provider<LogMessageRepository> logMessageRepositoryProvider;

  private final Provider<LogRequestHandler> logRequestHandlerProvider;

  private final Provider<NetworkTimeUtilsImpl> networkTimeUtilsProvider;

  /**
   * Keeps the providers, not values, so nothing is created before injection.
   */
  public LogWorker_MembersInjector(Provider<LogMessageRepository> logMessageRepositoryProvider, Provider<LogRequestHandler> logRequestHandlerProvider, Provider<NetworkTimeUtilsImpl> networkTimeUtilsProvider) {
    this.logMessageRepositoryProvider = logMessageRepositoryProvider;
    this.logRequestHandlerProvider = logRequestHandlerProvider;
    this.networkTimeUtilsProvider = networkTimeUtilsProvider;
  }

  public static MembersInjector<LogWorker> create(Provider<LogMessageRepository> logMessageRepositoryProvider, Provider<LogRequestHandler> logRequestHandlerProvider, Provider<NetworkTimeUtilsImpl> networkTimeUtilsProvider) {
    return new LogWorker_MembersInjector(logMessageRepositoryProvider, logRequestHandlerProvider, networkTimeUtilsProvider);
  }

  @Override
  public void injectMembers(LogWorker instance) {
    // If a provider throws, the fields set before it stay set and the rest stay unset.
    injectLogMessageRepository(instance, logMessageRepositoryProvider.get());
    injectLogRequestHandler(instance, logRequestHandlerProvider.get());
    injectNetworkTimeUtils(instance, networkTimeUtilsProvider.get());
  }

  public static void injectLogMessageRepository(LogWorker instance, LogMessageRepository logMessageRepository) {
    // Assigns the field directly, so LogWorker must keep it non-private and visible from this
    // package.
    instance.logMessageRepository = logMessageRepository;
  }

  public static void injectLogRequestHandler(LogWorker instance, LogRequestHandler logRequestHandler) {
    instance.logRequestHandler = logRequestHandler;
  }

  public static void injectNetworkTimeUtils(LogWorker instance, NetworkTimeUtilsImpl networkTimeUtils) {
    instance.networkTimeUtils = networkTimeUtils;
  }
}
