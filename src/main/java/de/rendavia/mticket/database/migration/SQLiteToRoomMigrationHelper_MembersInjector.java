package de.rendavia.mticket.database.migration;

import dagger.MembersInjector;

import de.rendavia.mticket.buyticket.favorite.FavoriteRepository;
import de.rendavia.mticket.model.ticketuser.TicketUserRepository;
import de.rendavia.mticket.peer.storage.StorageRepository;
import de.rendavia.mticket.peer.ticket.TicketMetaRepository;
import de.rendavia.mticket.peer.ticket.TicketRepository;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class SQLiteToRoomMigrationHelper_MembersInjector implements MembersInjector<SQLiteToRoomMigrationHelper> {
  private final Provider<TicketUserRepository> ticketUserRepositoryProvider;

  private final Provider<StorageRepository> storageRepositoryProvider;

  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private final Provider<TicketMetaRepository> ticketMetaRepositoryProvider;

  private final Provider<TicketRepository> ticketRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  private final Provider<LegacyMigrations> legacyMigrationsProvider;

  public SQLiteToRoomMigrationHelper_MembersInjector(Provider<TicketUserRepository> ticketUserRepositoryProvider, Provider<StorageRepository> storageRepositoryProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<TicketRepository> ticketRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<LegacyMigrations> legacyMigrationsProvider) {
    this.ticketUserRepositoryProvider = ticketUserRepositoryProvider;
    this.storageRepositoryProvider = storageRepositoryProvider;
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
    this.ticketMetaRepositoryProvider = ticketMetaRepositoryProvider;
    this.ticketRepositoryProvider = ticketRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.legacyMigrationsProvider = legacyMigrationsProvider;
  }

  public static MembersInjector<SQLiteToRoomMigrationHelper> create(Provider<TicketUserRepository> ticketUserRepositoryProvider, Provider<StorageRepository> storageRepositoryProvider, Provider<FavoriteRepository> favoriteRepositoryProvider, Provider<TicketMetaRepository> ticketMetaRepositoryProvider, Provider<TicketRepository> ticketRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<LegacyMigrations> legacyMigrationsProvider) {
    return new SQLiteToRoomMigrationHelper_MembersInjector(ticketUserRepositoryProvider, storageRepositoryProvider, favoriteRepositoryProvider, ticketMetaRepositoryProvider, ticketRepositoryProvider, coDispatchersProvider, legacyMigrationsProvider);
  }

  @Override
  public void injectMembers(SQLiteToRoomMigrationHelper instance) {
    injectTicketUserRepository(instance, ticketUserRepositoryProvider.get());
    injectStorageRepository(instance, storageRepositoryProvider.get());
    injectFavoriteRepository(instance, favoriteRepositoryProvider.get());
    injectTicketMetaRepository(instance, ticketMetaRepositoryProvider.get());
    injectTicketRepository(instance, ticketRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
    injectLegacyMigrations(instance, legacyMigrationsProvider.get());
  }

  public static void injectTicketUserRepository(SQLiteToRoomMigrationHelper instance, TicketUserRepository ticketUserRepository) {
    instance.ticketUserRepository = ticketUserRepository;
  }

  public static void injectStorageRepository(SQLiteToRoomMigrationHelper instance, StorageRepository storageRepository) {
    instance.storageRepository = storageRepository;
  }

  public static void injectFavoriteRepository(SQLiteToRoomMigrationHelper instance, FavoriteRepository favoriteRepository) {
    instance.favoriteRepository = favoriteRepository;
  }

  public static void injectTicketMetaRepository(SQLiteToRoomMigrationHelper instance, TicketMetaRepository ticketMetaRepository) {
    instance.ticketMetaRepository = ticketMetaRepository;
  }

  public static void injectTicketRepository(SQLiteToRoomMigrationHelper instance, TicketRepository ticketRepository) {
    instance.ticketRepository = ticketRepository;
  }

  public static void injectCoDispatchers(SQLiteToRoomMigrationHelper instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }

  public static void injectLegacyMigrations(SQLiteToRoomMigrationHelper instance, LegacyMigrations legacyMigrations) {
    instance.legacyMigrations = legacyMigrations;
  }
}
