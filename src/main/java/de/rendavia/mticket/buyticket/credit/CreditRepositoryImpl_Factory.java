/*
 * Builds a CreditRepositoryImpl for Dagger from a CreditInfoDao provider. get() asks the provider
 * for a DAO on each call and hands it to newInstance, so every call yields a new repository. The
 * static create and newInstance let component code build the factory, or an instance from a DAO it
 * already holds.
 */
package de.rendavia.mticket.buyticket.credit;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of CreditRepositoryImpl, written as dagger-compiler writes it.
 */
public final class CreditRepositoryImpl_Factory implements Factory<CreditRepositoryImpl> {
  private final Provider<CreditInfoDao> creditInfoDaoProvider;

  public CreditRepositoryImpl_Factory(Provider<CreditInfoDao> creditInfoDaoProvider) {
    this.creditInfoDaoProvider = creditInfoDaoProvider;
  }

  @Override
  public CreditRepositoryImpl get() {
    return newInstance(creditInfoDaoProvider.get());
  }

  public static CreditRepositoryImpl_Factory create(Provider<CreditInfoDao> creditInfoDaoProvider) {
    return new CreditRepositoryImpl_Factory(creditInfoDaoProvider);
  }

  public static CreditRepositoryImpl newInstance(CreditInfoDao creditInfoDao) {
    return new CreditRepositoryImpl(creditInfoDao);
  }
}
