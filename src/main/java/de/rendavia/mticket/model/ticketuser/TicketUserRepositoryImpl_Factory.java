package de.rendavia.mticket.model.ticketuser;

import dagger.internal.Factory;

import de.rendavia.mticket.buyticket.favorite.FavoriteRepository;
import java.io.File;

import javax.inject.Provider;

/**
 * Dagger factory of TicketUserRepositoryImpl, written as dagger-compiler writes it.
 */
public final class TicketUserRepositoryImpl_Factory implements Factory<TicketUserRepositoryImpl> {
  private final Provider<File> fileDirProvider;
  private final Provider<TicketUserDao> ticketUserDaoProvider;
  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  public TicketUserRepositoryImpl_Factory(Provider<File> fileDirProvider, Provider<TicketUserDao> ticketUserDaoProvider, Provider<FavoriteRepository> favoriteRepositoryProvider) {
    this.fileDirProvider = fileDirProvider;
    this.ticketUserDaoProvider = ticketUserDaoProvider;
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
  }

  @Override
  public TicketUserRepositoryImpl get() {
    return newInstance(fileDirProvider.get(), ticketUserDaoProvider.get(), favoriteRepositoryProvider.get());
  }

  public static TicketUserRepositoryImpl_Factory create(Provider<File> fileDirProvider, Provider<TicketUserDao> ticketUserDaoProvider, Provider<FavoriteRepository> favoriteRepositoryProvider) {
    return new TicketUserRepositoryImpl_Factory(fileDirProvider, ticketUserDaoProvider, favoriteRepositoryProvider);
  }

  public static TicketUserRepositoryImpl newInstance(File fileDir, TicketUserDao ticketUserDao, FavoriteRepository favoriteRepository) {
    return new TicketUserRepositoryImpl(fileDir, ticketUserDao, favoriteRepository);
  }
}
