package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.buyticket.credit.CreditInfoDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.creditInfoDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_CreditInfoDaoFactory implements Factory<CreditInfoDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_CreditInfoDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public CreditInfoDao get() {
    return creditInfoDao(module, databaseProvider.get());
  }

  public static DatabaseModule_CreditInfoDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_CreditInfoDaoFactory(module, databaseProvider);
  }

  public static CreditInfoDao creditInfoDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.creditInfoDao(database));
  }
}
