/*
 * Supplies a ResourceDao whenever one is injected. get() pulls the database from databaseProvider
 * and hands it, with the held module, to the static resourceDao, which returns the result of
 * DatabaseModule.resourceDao.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.resource.ResourceDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.resourceDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_ResourceDaoFactory implements Factory<ResourceDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_ResourceDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ResourceDao get() {
    return resourceDao(module, databaseProvider.get());
  }

  public static DatabaseModule_ResourceDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    // create does the same as the constructor: both providers are only stored, and nothing is read
    // from them until get() runs.
    return new DatabaseModule_ResourceDaoFactory(module, databaseProvider);
  }

  public static ResourceDao resourceDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.resourceDao(database));
  }
}
