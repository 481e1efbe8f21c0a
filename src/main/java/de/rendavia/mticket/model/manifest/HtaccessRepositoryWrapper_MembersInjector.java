/*
 * Dagger members injector that fills the htaccessRepository and coDispatchers fields of an
 * HtaccessRepositoryWrapper that has already been constructed. injectMembers takes one value from
 * each provider and assigns it through the static inject methods, the repository first and then
 * the dispatchers. Those static methods write the fields directly, so both fields must be
 * reachable from this package. Either method can also be called alone to set just one field.
 */
package de.rendavia.mticket.model.manifest;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class HtaccessRepositoryWrapper_MembersInjector implements MembersInjector<HtaccessRepositoryWrapper> {
  private final Provider<HtaccessRepository> htaccessRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public HtaccessRepositoryWrapper_MembersInjector(
      Provider<HtaccessRepository> htaccessRepositoryProvider,
      Provider<CoDispatchers> coDispatchersProvider) {
    this.htaccessRepositoryProvider = htaccessRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<HtaccessRepositoryWrapper> create(Provider<HtaccessRepository> htaccessRepositoryProvider,
      Provider<CoDispatchers> coDispatchersProvider) {
    return new HtaccessRepositoryWrapper_MembersInjector(htaccessRepositoryProvider, coDispatchersProvider);
  }

  /**
   * Takes a fresh value from each provider on every call, so calling it again on the same instance
   * overwrites both fields.
   */
  @Override
  public void injectMembers(HtaccessRepositoryWrapper instance) {
    injectHtaccessRepository(instance, htaccessRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  public static void injectHtaccessRepository(HtaccessRepositoryWrapper instance,
      HtaccessRepository htaccessRepository) {
    instance.htaccessRepository = htaccessRepository;
  }

  public static void injectCoDispatchers(HtaccessRepositoryWrapper instance,
      CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
