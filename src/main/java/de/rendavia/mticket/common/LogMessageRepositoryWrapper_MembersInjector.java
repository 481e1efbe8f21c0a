/*
 * Sets the two injected fields of a LogMessageRepositoryWrapper: its coroutine dispatchers and its
 * LogMessageRepository. injectMembers reads each Provider once and passes the value to a static
 * method that assigns the field directly, which requires the fields to be non-private. The wrapper
 * has to go through injectMembers before it uses either field, because constructing it does not
 * set them.
 */
package de.rendavia.mticket.common;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class LogMessageRepositoryWrapper_MembersInjector implements MembersInjector<LogMessageRepositoryWrapper> {
  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<LogMessageRepository> logMessageRepositoryProvider;

  public LogMessageRepositoryWrapper_MembersInjector(Provider<CoDispatchers> coDispatchersProvider, Provider<LogMessageRepository> logMessageRepositoryProvider) {
    this.coDispatchersProvider = coDispatchersProvider;
    this.logMessageRepositoryProvider = logMessageRepositoryProvider;
  }

  public static MembersInjector<LogMessageRepositoryWrapper> create(Provider<CoDispatchers> coDispatchersProvider, Provider<LogMessageRepository> logMessageRepositoryProvider) {
    return new LogMessageRepositoryWrapper_MembersInjector(coDispatchersProvider, logMessageRepositoryProvider);
  }

  @Override
  public void injectMembers(LogMessageRepositoryWrapper instance) {
    injectCoDispatchers(instance, coDispatchersProvider.get());
    injectLogMessageRepository(instance, logMessageRepositoryProvider.get());
  }

  public static void injectCoDispatchers(LogMessageRepositoryWrapper instance, CoDispatchers coDispatchers) {
    // Being static, each inject method lets a caller with its own instances set one field alone,
    // without Providers.
    instance.coDispatchers = coDispatchers;
  }

  public static void injectLogMessageRepository(LogMessageRepositoryWrapper instance, LogMessageRepository logMessageRepository) {
    instance.logMessageRepository = logMessageRepository;
  }
}
