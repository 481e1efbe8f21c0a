/*
 * Fills the two @Inject fields of a TopSellerRepositoryWrapperImpl after it is built.
 * injectMembers takes one value from each provider and writes it through the static inject
 * methods, dispatchers first and repository second. Component code can also call those static
 * methods to set a single field with a value it already holds. Both fields are lateinit, so the
 * wrapper's run would throw on the first call if either were still unset.
 */
package de.rendavia.mticket.buyticket.dashboard.topseller;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class TopSellerRepositoryWrapperImpl_MembersInjector implements MembersInjector<TopSellerRepositoryWrapperImpl> {
  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<TopSellerRepository> topSellerRepositoryProvider;

  public TopSellerRepositoryWrapperImpl_MembersInjector(Provider<CoDispatchers> coDispatchersProvider, Provider<TopSellerRepository> topSellerRepositoryProvider) {
    this.coDispatchersProvider = coDispatchersProvider;
    this.topSellerRepositoryProvider = topSellerRepositoryProvider;
  }

  public static MembersInjector<TopSellerRepositoryWrapperImpl> create(Provider<CoDispatchers> coDispatchersProvider, Provider<TopSellerRepository> topSellerRepositoryProvider) {
    return new TopSellerRepositoryWrapperImpl_MembersInjector(coDispatchersProvider, topSellerRepositoryProvider);
  }

  @Override
  public void injectMembers(TopSellerRepositoryWrapperImpl instance) {
    injectCoDispatchers(instance, coDispatchersProvider.get());
    injectTopSellerRepository(instance, topSellerRepositoryProvider.get());
  }

  public static void injectCoDispatchers(TopSellerRepositoryWrapperImpl instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }

  public static void injectTopSellerRepository(TopSellerRepositoryWrapperImpl instance, TopSellerRepository topSellerRepository) {
    instance.topSellerRepository = topSellerRepository;
  }
}
