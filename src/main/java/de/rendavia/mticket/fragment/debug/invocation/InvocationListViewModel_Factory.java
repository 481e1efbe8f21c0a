/*
 * Builds InvocationListViewModel instances for Dagger. get() pulls an InvocationRepositoryImpl
 * from the held provider and hands it to newInstance, so each call makes a new view model with a
 * fresh lookup of its repository.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of InvocationListViewModel, written as dagger-compiler writes it.
 */
public final class InvocationListViewModel_Factory implements Factory<InvocationListViewModel> {
  private final Provider<InvocationRepositoryImpl> invocationRepositoryProvider;

  public InvocationListViewModel_Factory(Provider<InvocationRepositoryImpl> invocationRepositoryProvider) {
    this.invocationRepositoryProvider = invocationRepositoryProvider;
  }

  @Override
  public InvocationListViewModel get() {
    // The provider is asked again on every get(), so whether view models share one repository
    // depends on how that binding is scoped.
    return newInstance(invocationRepositoryProvider.get());
  }

  public static InvocationListViewModel_Factory create(Provider<InvocationRepositoryImpl> invocationRepositoryProvider) {
    return new InvocationListViewModel_Factory(invocationRepositoryProvider);
  }

  public static InvocationListViewModel newInstance(InvocationRepositoryImpl invocationRepository) {
    return new InvocationListViewModel(invocationRepository);
  }
}
