/*
 * Builds a ResourceRepositoryWrapper through its three-argument constructor. On each get() it
 * takes the context, repository and dispatchers from providers.
 */
package de.rendavia.mticket.services.resources;

import android.content.Context;

import dagger.internal.Factory;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of ResourceRepositoryWrapper, written as dagger-compiler writes it.
 */
public final class ResourceRepositoryWrapper_Factory implements Factory<ResourceRepositoryWrapper> {
  private final Provider<Context> contextProvider;
  private final Provider<ResourceRepository> resourceRepositoryProvider;
  private final Provider<CoDispatchers> coDispatchersProvider;

  /**
   * Stores the providers only; nothing is resolved here.
   */
  public ResourceRepositoryWrapper_Factory(Provider<Context> contextProvider, Provider<ResourceRepository> resourceRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.contextProvider = contextProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  @Override
  public ResourceRepositoryWrapper get() {
    // Each get() asks all three providers again and returns a new wrapper.
    return newInstance(contextProvider.get(), resourceRepositoryProvider.get(), coDispatchersProvider.get());
  }

  public static ResourceRepositoryWrapper_Factory create(Provider<Context> contextProvider, Provider<ResourceRepository> resourceRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new ResourceRepositoryWrapper_Factory(contextProvider, resourceRepositoryProvider, coDispatchersProvider);
  }

  public static ResourceRepositoryWrapper newInstance(Context context, ResourceRepository resourceRepository, CoDispatchers coDispatchers) {
    // That constructor first delegates to the one-argument constructor, whose init block injects
    // through MainComponentLocator's main component for the context. The repository and
    // dispatchers passed here then overwrite the fields injected there.
    return new ResourceRepositoryWrapper(context, resourceRepository, coDispatchers);
  }
}
