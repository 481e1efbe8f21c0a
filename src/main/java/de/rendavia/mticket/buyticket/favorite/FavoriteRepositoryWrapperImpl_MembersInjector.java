/*
 * Sets the two injected fields of a FavoriteRepositoryWrapperImpl that already exists.
 * injectMembers asks each provider once, first the repository and then CoDispatchers, and passes
 * each value to a static setter. Other code can also call a setter directly to set one field. The
 * setters assign the fields directly, so those fields must be reachable from this package.
 */
package de.rendavia.mticket.buyticket.favorite;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class FavoriteRepositoryWrapperImpl_MembersInjector implements MembersInjector<FavoriteRepositoryWrapperImpl> {
  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public FavoriteRepositoryWrapperImpl_MembersInjector(Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<FavoriteRepositoryWrapperImpl> create(Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new FavoriteRepositoryWrapperImpl_MembersInjector(favoriteRepositoryProvider, coDispatchersProvider);
  }

  /**
   * The instance is already built when this runs, so both fields stay unset until it returns.
   * Calling it again overwrites both fields with whatever the providers hand out then.
   */
  @Override
  public void injectMembers(FavoriteRepositoryWrapperImpl instance) {
    injectFavoriteRepository(instance, favoriteRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  public static void injectFavoriteRepository(FavoriteRepositoryWrapperImpl instance, FavoriteRepository favoriteRepository) {
    instance.favoriteRepository = favoriteRepository;
  }

  public static void injectCoDispatchers(FavoriteRepositoryWrapperImpl instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
