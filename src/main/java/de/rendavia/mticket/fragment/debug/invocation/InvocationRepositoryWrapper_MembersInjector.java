/*
 * Fills the two @Inject fields of InvocationRepositoryWrapper, the invocation repository and the
 * coroutine dispatchers, from providers handed in at construction. injectMembers asks each
 * provider once per call and writes the fields directly. The static inject methods let a component
 * set one field by itself.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class InvocationRepositoryWrapper_MembersInjector implements MembersInjector<InvocationRepositoryWrapper> {
  private final Provider<InvocationRepository> invocationRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public InvocationRepositoryWrapper_MembersInjector(Provider<InvocationRepository> invocationRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.invocationRepositoryProvider = invocationRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<InvocationRepositoryWrapper> create(Provider<InvocationRepository> invocationRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new InvocationRepositoryWrapper_MembersInjector(invocationRepositoryProvider, coDispatchersProvider);
  }

  @Override
  public void injectMembers(InvocationRepositoryWrapper instance) {
    // Each call asks both providers anew, so two injected wrappers may get different repository
    // objects unless the binding is scoped.
    injectInvocationRepository(instance, invocationRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  public static void injectInvocationRepository(InvocationRepositoryWrapper instance, InvocationRepository invocationRepository) {
    instance.invocationRepository = invocationRepository;
  }

  public static void injectCoDispatchers(InvocationRepositoryWrapper instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
