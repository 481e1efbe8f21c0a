/*
 * Builds LoginHelper instances for Dagger from a storage repository and a dispatcher set, both
 * drawn from providers.
 */
package de.rendavia.mticket.session;

import dagger.internal.Factory;

import de.rendavia.mticket.peer.storage.StorageRepository;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of LoginHelper, written as dagger-compiler writes it.
 */
public final class LoginHelper_Factory implements Factory<LoginHelper> {
  private final Provider<StorageRepository> storageRepositoryProvider;
  private final Provider<CoDispatchers> coDispatchersProvider;

  public LoginHelper_Factory(Provider<StorageRepository> storageRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.storageRepositoryProvider = storageRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  @Override
  public LoginHelper get() {
    // Every call reads both providers again and returns a new LoginHelper, because this factory
    // caches nothing.
    return newInstance(storageRepositoryProvider.get(), coDispatchersProvider.get());
  }

  public static LoginHelper_Factory create(Provider<StorageRepository> storageRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new LoginHelper_Factory(storageRepositoryProvider, coDispatchersProvider);
  }

  /**
   * This static path skips the providers for callers that already hold both dependencies. Its
   * argument order matches the LoginHelper constructor.
   */
  public static LoginHelper newInstance(StorageRepository storageRepository, CoDispatchers coDispatchers) {
    return new LoginHelper(storageRepository, coDispatchers);
  }
}
