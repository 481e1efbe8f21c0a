package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.LogMessageDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.logMessageDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_LogMessageDaoFactory implements Factory<LogMessageDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_LogMessageDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public LogMessageDao get() {
    return logMessageDao(module, databaseProvider.get());
  }

  public static DatabaseModule_LogMessageDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_LogMessageDaoFactory(module, databaseProvider);
  }

  public static LogMessageDao logMessageDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.logMessageDao(database));
  }
}
