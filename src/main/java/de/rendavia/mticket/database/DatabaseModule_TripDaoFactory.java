/*
 * Supplies a TripDao whenever one is injected. get() takes the database from databaseProvider and
 * passes it, with the held module, to the static tripDao, which returns the result of
 * DatabaseModule.tripDao.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.trip.TripDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.tripDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_TripDaoFactory implements Factory<TripDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_TripDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TripDao get() {
    return tripDao(module, databaseProvider.get());
  }

  public static DatabaseModule_TripDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    // create does the same as the constructor; no provider is read until get() runs.
    return new DatabaseModule_TripDaoFactory(module, databaseProvider);
  }

  public static TripDao tripDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.tripDao(database));
  }
}
