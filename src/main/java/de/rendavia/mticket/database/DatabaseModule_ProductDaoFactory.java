/*
 * Hands BaseProductDao to Dagger. get() takes a MobileShopRoomDatabase from the injected provider
 * and passes it, with the module, to DatabaseModule.productDao through the static productDao.
 * Callers that already hold both objects can call productDao directly.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.model.product.BaseProductDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.productDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_ProductDaoFactory implements Factory<BaseProductDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_ProductDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  /**
   * Nothing is cached here, so each call reads the provider and asks the module again.
   */
  @Override
  public BaseProductDao get() {
    return productDao(module, databaseProvider.get());
  }

  public static DatabaseModule_ProductDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_ProductDaoFactory(module, databaseProvider);
  }

  public static BaseProductDao productDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    // A null result from the module raises NullPointerException instead of being injected.
    return Preconditions.checkNotNullFromProvides(instance.productDao(database));
  }
}
