/*
 * Builds FavoriteManager instances for Dagger's assisted injection. The repository wrapper comes
 * from a provider held here, and the caller passes the Context to get. Because get takes that
 * argument, the class does not implement Dagger's Factory interface.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;

import de.rendavia.mticket.buyticket.favorite.FavoriteRepositoryWrapperImpl;

import javax.inject.Provider;

/**
 * Dagger factory of FavoriteManager, written as dagger-compiler writes it.
 */
public final class FavoriteManager_Factory {
  private final Provider<FavoriteRepositoryWrapperImpl> favoriteRepositoryWrapperProvider;

  public FavoriteManager_Factory(Provider<FavoriteRepositoryWrapperImpl> favoriteRepositoryWrapperProvider) {
    this.favoriteRepositoryWrapperProvider = favoriteRepositoryWrapperProvider;
  }

  public FavoriteManager get(Context context) {
    // The wrapper is fetched from the provider again on every call, since every call builds a new
    // manager.
    return newInstance(context, favoriteRepositoryWrapperProvider.get());
  }

  public static FavoriteManager_Factory create(Provider<FavoriteRepositoryWrapperImpl> favoriteRepositoryWrapperProvider) {
    return new FavoriteManager_Factory(favoriteRepositoryWrapperProvider);
  }

  public static FavoriteManager newInstance(Context context, FavoriteRepositoryWrapperImpl favoriteRepositoryWrapper) {
    return new FavoriteManager(context, favoriteRepositoryWrapper);
  }
}
