/*
 * Supplies a TConnectServerDao whenever one is injected. get() takes the database from
 * databaseProvider and passes it, with the held module, to the static tconnectDao, which returns
 * the result of DatabaseModule.tconnectDao.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.tconnect.TConnectServerDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.tconnectDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_TconnectDaoFactory implements Factory<TConnectServerDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_TconnectDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TConnectServerDao get() {
    return tconnectDao(module, databaseProvider.get());
  }

  public static DatabaseModule_TconnectDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_TconnectDaoFactory(module, databaseProvider);
  }

  public static TConnectServerDao tconnectDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    // A null from DatabaseModule.tconnectDao ends here in a NullPointerException rather than
    // reaching the class that asked for the DAO.
    return Preconditions.checkNotNullFromProvides(instance.tconnectDao(database));
  }
}
