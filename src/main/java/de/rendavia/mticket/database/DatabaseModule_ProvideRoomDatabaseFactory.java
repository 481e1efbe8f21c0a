/*
 * Supplies the MobileShopRoomDatabase. get() reads a Context from contextProvider and passes it,
 * with the held module, to the static provideRoomDatabase, which returns what
 * DatabaseModule.provideRoomDatabase builds from that context.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.provideRoomDatabase, written as dagger-compiler writes it.
 */
public final class DatabaseModule_ProvideRoomDatabaseFactory implements Factory<MobileShopRoomDatabase> {
  private final DatabaseModule module;
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideRoomDatabaseFactory(DatabaseModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MobileShopRoomDatabase get() {
    // contextProvider is asked again on each call. Whether the same database comes back each time
    // is decided by the module and by how this factory is scoped, not here.
    return provideRoomDatabase(module, contextProvider.get());
  }

  public static DatabaseModule_ProvideRoomDatabaseFactory create(DatabaseModule module, Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideRoomDatabaseFactory(module, contextProvider);
  }

  public static MobileShopRoomDatabase provideRoomDatabase(DatabaseModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideRoomDatabase(context));
  }
}
