package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.peer.ticket.TicketMetaDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.metaDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_MetaDaoFactory implements Factory<TicketMetaDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_MetaDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TicketMetaDao get() {
    return metaDao(module, databaseProvider.get());
  }

  public static DatabaseModule_MetaDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_MetaDaoFactory(module, databaseProvider);
  }

  public static TicketMetaDao metaDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.metaDao(database));
  }
}
