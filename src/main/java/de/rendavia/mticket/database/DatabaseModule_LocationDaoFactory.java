package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.dao.LocationDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.locationDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_LocationDaoFactory implements Factory<LocationDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_LocationDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public LocationDao get() {
    return locationDao(module, databaseProvider.get());
  }

  public static DatabaseModule_LocationDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_LocationDaoFactory(module, databaseProvider);
  }

  public static LocationDao locationDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.locationDao(database));
  }
}
