/*
 * Dagger factory that builds a TopSellerRepositoryImpl around the TopSellerDao from its provider.
 * get() fetches the DAO on each call, so each call gives a new repository. The static create and
 * newInstance let component code make the factory, or an instance from a DAO it already has.
 */
package de.rendavia.mticket.buyticket.dashboard.topseller;

import dagger.internal.Factory;

import de.rendavia.mticket.peer.product.TopSellerDao;

import javax.inject.Provider;

/**
 * Dagger factory of TopSellerRepositoryImpl, written as dagger-compiler writes it.
 */
public final class TopSellerRepositoryImpl_Factory implements Factory<TopSellerRepositoryImpl> {
  private final Provider<TopSellerDao> topSellerDaoProvider;

  public TopSellerRepositoryImpl_Factory(Provider<TopSellerDao> topSellerDaoProvider) {
    this.topSellerDaoProvider = topSellerDaoProvider;
  }

  @Override
  public TopSellerRepositoryImpl get() {
    return newInstance(topSellerDaoProvider.get());
  }

  public static TopSellerRepositoryImpl_Factory create(Provider<TopSellerDao> topSellerDaoProvider) {
    return new TopSellerRepositoryImpl_Factory(topSellerDaoProvider);
  }

  public static TopSellerRepositoryImpl newInstance(TopSellerDao topSellerDao) {
    return new TopSellerRepositoryImpl(topSellerDao);
  }
}
