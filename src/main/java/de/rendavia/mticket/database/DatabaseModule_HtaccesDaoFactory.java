package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.manifest.HtaccessDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.htaccesDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_HtaccesDaoFactory implements Factory<HtaccessDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_HtaccesDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public HtaccessDao get() {
    return htaccesDao(module, databaseProvider.get());
  }

  public static DatabaseModule_HtaccesDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_HtaccesDaoFactory(module, databaseProvider);
  }

  public static HtaccessDao htaccesDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.htaccesDao(database));
  }
}
