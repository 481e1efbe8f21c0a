/*
 * Supplies a TopSellerDao whenever one is injected. get() takes the database from databaseProvider
 * and passes it, with the held module, to the static topSellerDao, which returns the result of
 * DatabaseModule.topSellerDao.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.product.TopSellerDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.topSellerDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_TopSellerDaoFactory implements Factory<TopSellerDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_TopSellerDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TopSellerDao get() {
    return topSellerDao(module, databaseProvider.get());
  }

  public static DatabaseModule_TopSellerDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_TopSellerDaoFactory(module, databaseProvider);
  }

  public static TopSellerDao topSellerDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, so a null
    // DAO never leaves this factory.
    return Preconditions.checkNotNullFromProvides(instance.topSellerDao(database));
  }
}
