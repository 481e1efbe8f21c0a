/*
 * Supplies a TicketUserDao whenever one is injected. get() takes the database from
 * databaseProvider and passes it, with the held module, to the static ticketUserDao, which returns
 * the result of DatabaseModule.ticketUserDao.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.model.ticketuser.TicketUserDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.ticketUserDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_TicketUserDaoFactory implements Factory<TicketUserDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_TicketUserDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TicketUserDao get() {
    // databaseProvider is read on every call, so whether all callers share one database depends on
    // how that provider is scoped, not on this factory.
    return ticketUserDao(module, databaseProvider.get());
  }

  public static DatabaseModule_TicketUserDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_TicketUserDaoFactory(module, databaseProvider);
  }

  public static TicketUserDao ticketUserDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.ticketUserDao(database));
  }
}
