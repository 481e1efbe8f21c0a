/*
 * Builds a FavoriteRepositoryWrapperImpl in two steps. newInstance calls the constructor with the
 * provided context, then get() sets the repository and dispatcher fields through the wrapper's
 * members injector. Each get() yields a new wrapper with fresh provider lookups.
 */
package de.rendavia.mticket.buyticket.favorite;

import dagger.internal.Factory;

import android.content.Context;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of FavoriteRepositoryWrapperImpl, written as dagger-compiler writes it: the
 * constructor takes the context, the fields are injected after construction.
 */
public final class FavoriteRepositoryWrapperImpl_Factory implements Factory<FavoriteRepositoryWrapperImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public FavoriteRepositoryWrapperImpl_Factory(Provider<Context> contextProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.contextProvider = contextProvider;
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  @Override
  public FavoriteRepositoryWrapperImpl get() {
    // Field injection has to follow construction, because the constructor takes only the context
    // and both fields are lateinit. saveFavorite reads coDispatchers before launching, so an
    // instance made with newInstance alone throws UninitializedPropertyAccessException there.
    FavoriteRepositoryWrapperImpl instance = newInstance(contextProvider.get());
    // The repository is set before the dispatchers here. Neither field is read until saveFavorite,
    // so the order between these two lines has no effect.
    FavoriteRepositoryWrapperImpl_MembersInjector.injectFavoriteRepository(instance, favoriteRepositoryProvider.get());
    FavoriteRepositoryWrapperImpl_MembersInjector.injectCoDispatchers(instance, coDispatchersProvider.get());
    return instance;
  }

  public static FavoriteRepositoryWrapperImpl_Factory create(Provider<Context> contextProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new FavoriteRepositoryWrapperImpl_Factory(contextProvider, favoriteRepositoryProvider, coDispatchersProvider);
  }

  public static FavoriteRepositoryWrapperImpl newInstance(Context context) {
    return new FavoriteRepositoryWrapperImpl(context);
  }
}
