/*
 * Supplies a ProductPresetDao whenever one is injected. get() reads a MobileShopRoomDatabase from
 * databaseProvider and passes it, with the held module, to the static productPresetDao, which
 * returns what DatabaseModule.productPresetDao builds.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.product.ProductPresetDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.productPresetDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_ProductPresetDaoFactory implements Factory<ProductPresetDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_ProductPresetDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ProductPresetDao get() {
    return productPresetDao(module, databaseProvider.get());
  }

  public static DatabaseModule_ProductPresetDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_ProductPresetDaoFactory(module, databaseProvider);
  }

  public static ProductPresetDao productPresetDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so neither
    // get() nor this method ever hands out null.
    return Preconditions.checkNotNullFromProvides(instance.productPresetDao(database));
  }
}
