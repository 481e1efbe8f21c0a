/*
 * Creates InvocationRepositoryImpl objects for Dagger by taking an InvocationDao from the held
 * provider on each get() and passing it to newInstance; create wraps a provider into a factory
 * without asking it for anything yet.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import dagger.internal.Factory;

import de.rendavia.mticket.peer.invocation.InvocationDao;

import javax.inject.Provider;

/**
 * Dagger factory of InvocationRepositoryImpl, written as dagger-compiler writes it.
 */
public final class InvocationRepositoryImpl_Factory implements Factory<InvocationRepositoryImpl> {
  private final Provider<InvocationDao> invocationDaoProvider;

  public InvocationRepositoryImpl_Factory(Provider<InvocationDao> invocationDaoProvider) {
    this.invocationDaoProvider = invocationDaoProvider;
  }

  @Override
  public InvocationRepositoryImpl get() {
    // Every get() builds a new repository around whatever DAO the provider returns at that moment.
    return newInstance(invocationDaoProvider.get());
  }

  public static InvocationRepositoryImpl_Factory create(Provider<InvocationDao> invocationDaoProvider) {
    return new InvocationRepositoryImpl_Factory(invocationDaoProvider);
  }

  public static InvocationRepositoryImpl newInstance(InvocationDao invocationDao) {
    return new InvocationRepositoryImpl(invocationDao);
  }
}
