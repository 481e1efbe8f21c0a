package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.messages.MessageDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.messageDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_MessageDaoFactory implements Factory<MessageDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_MessageDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MessageDao get() {
    return messageDao(module, databaseProvider.get());
  }

  public static DatabaseModule_MessageDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_MessageDaoFactory(module, databaseProvider);
  }

  public static MessageDao messageDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.messageDao(database));
  }
}
