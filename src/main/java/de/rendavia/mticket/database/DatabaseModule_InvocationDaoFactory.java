package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.invocation.InvocationDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.invocationDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_InvocationDaoFactory implements Factory<InvocationDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_InvocationDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public InvocationDao get() {
    return invocationDao(module, databaseProvider.get());
  }

  public static DatabaseModule_InvocationDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_InvocationDaoFactory(module, databaseProvider);
  }

  public static InvocationDao invocationDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.invocationDao(database));
  }
}
