package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.buyticket.favorite.FavoriteDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.favoriteDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_FavoriteDaoFactory implements Factory<FavoriteDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_FavoriteDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public FavoriteDao get() {
    return favoriteDao(module, databaseProvider.get());
  }

  public static DatabaseModule_FavoriteDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_FavoriteDaoFactory(module, databaseProvider);
  }

  public static FavoriteDao favoriteDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.favoriteDao(database));
  }
}
