/*
 * Supplies a StorageDao whenever one is injected. get() obtains the database from databaseProvider
 * and passes it, with the held module, to the static storageDao, which returns the result of
 * DatabaseModule.storageDao.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.storage.StorageDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.storageDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_StorageDaoFactory implements Factory<StorageDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_StorageDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public StorageDao get() {
    // Nothing is cached here: every call asks databaseProvider for a database and asks the module
    // again for the DAO.
    return storageDao(module, databaseProvider.get());
  }

  public static DatabaseModule_StorageDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_StorageDaoFactory(module, databaseProvider);
  }

  public static StorageDao storageDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.storageDao(database));
  }
}
