/*
 * Dagger factory for HtaccessRepositoryImpl. get takes an HtaccessDao from the provider on each
 * call and passes it to newInstance, so every call yields a new repository. The static create and
 * newInstance methods build the factory or an instance directly.
 */
package de.rendavia.mticket.model.manifest;

import dagger.internal.Factory;

import de.rendavia.mticket.peer.manifest.HtaccessDao;

import javax.inject.Provider;

public final class HtaccessRepositoryImpl_Factory implements Factory<HtaccessRepositoryImpl> {
  private final Provider<HtaccessDao> htaccessDaoProvider;

  public HtaccessRepositoryImpl_Factory(Provider<HtaccessDao> htaccessDaoProvider) {
    this.htaccessDaoProvider = htaccessDaoProvider;
  }

  @Override
  public HtaccessRepositoryImpl get() {
    return newInstance(htaccessDaoProvider.get());
  }

  public static HtaccessRepositoryImpl_Factory create(Provider<HtaccessDao> htaccessDaoProvider) {
    return new HtaccessRepositoryImpl_Factory(htaccessDaoProvider);
  }

  public static HtaccessRepositoryImpl newInstance(HtaccessDao htaccessDao) {
    return new HtaccessRepositoryImpl(htaccessDao);
  }
}
