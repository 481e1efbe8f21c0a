/*
 * Creates TConnectRepositoryImpl from a TConnectServerDao. get() asks the stored provider for a
 * DAO on every call and passes it to newInstance, which calls the constructor, so each get()
 * returns a new repository. create() wraps a provider in a factory. newInstance is for callers
 * that already hold a DAO.
 */
package de.rendavia.mticket.fragment.login.connect;

import dagger.internal.Factory;

import de.rendavia.mticket.peer.tconnect.TConnectServerDao;

import javax.inject.Provider;

/**
 * Dagger factory of TConnectRepositoryImpl, written as dagger-compiler writes it.
 */
public final class TConnectRepositoryImpl_Factory implements Factory<TConnectRepositoryImpl> {
  private final Provider<TConnectServerDao> tConnectServerDaoProvider;

  public TConnectRepositoryImpl_Factory(Provider<TConnectServerDao> tConnectServerDaoProvider) {
    this.tConnectServerDaoProvider = tConnectServerDaoProvider;
  }

  @Override
  public TConnectRepositoryImpl get() {
    return newInstance(tConnectServerDaoProvider.get());
  }

  public static TConnectRepositoryImpl_Factory create(Provider<TConnectServerDao> tConnectServerDaoProvider) {
    return new TConnectRepositoryImpl_Factory(tConnectServerDaoProvider);
  }

  public static TConnectRepositoryImpl newInstance(TConnectServerDao tConnectServerDao) {
    return new TConnectRepositoryImpl(tConnectServerDao);
  }
}
