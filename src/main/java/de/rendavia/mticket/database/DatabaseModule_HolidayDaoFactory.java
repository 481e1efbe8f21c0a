package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.manifest.HolidayDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.holidayDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_HolidayDaoFactory implements Factory<HolidayDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_HolidayDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public HolidayDao get() {
    return holidayDao(module, databaseProvider.get());
  }

  public static DatabaseModule_HolidayDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_HolidayDaoFactory(module, databaseProvider);
  }

  public static HolidayDao holidayDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.holidayDao(database));
  }
}
