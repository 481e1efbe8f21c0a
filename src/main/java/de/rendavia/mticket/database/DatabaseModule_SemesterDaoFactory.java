/*
 * Supplies a SemesterDao whenever one is injected. get() obtains the database from
 * databaseProvider and passes it, with the held module, to the static semesterDao, which returns
 * the result of DatabaseModule.semesterDao.
 */
package de.rendavia.mticket.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.rendavia.mticket.buyticket.semester.SemesterDao;
import javax.inject.Provider;

/**
 * Dagger factory of DatabaseModule.semesterDao, written as dagger-compiler writes it.
 */
public final class DatabaseModule_SemesterDaoFactory implements Factory<SemesterDao> {
  private final DatabaseModule module;
  private final Provider<MobileShopRoomDatabase> databaseProvider;

  public DatabaseModule_SemesterDaoFactory(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SemesterDao get() {
    return semesterDao(module, databaseProvider.get());
  }

  public static DatabaseModule_SemesterDaoFactory create(DatabaseModule module, Provider<MobileShopRoomDatabase> databaseProvider) {
    return new DatabaseModule_SemesterDaoFactory(module, databaseProvider);
  }

  /**
   * Callers that already hold a module and a database can call this directly and still get the
   * same null check that get() applies.
   */
  public static SemesterDao semesterDao(DatabaseModule instance, MobileShopRoomDatabase database) {
    return Preconditions.checkNotNullFromProvides(instance.semesterDao(database));
  }
}
