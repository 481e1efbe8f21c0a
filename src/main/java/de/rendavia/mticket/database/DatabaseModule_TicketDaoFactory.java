/*
 * Supplies a TicketDao whenever one is injected. get() takes the database from databaseProvider
 * and passes it, with the held module, to the static ticketDao, which returns the result of
 * DatabaseModule.ticketDao.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.ticket.TicketDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.ticketDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_TicketDaoFactory implements Factory<TicketDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  /**
   * Both arguments are kept as fields, so every get() calls the same DatabaseModule instance and
   * the same provider.
   */
  public DatabaseModule_TicketDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TicketDao get() {
    return ticketDao(module, databaseProvider.get());
  }

  public static DatabaseModule_TicketDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_TicketDaoFactory(module, databaseProvider);
  }

  public static TicketDao ticketDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.ticketDao(database));
  }
}
