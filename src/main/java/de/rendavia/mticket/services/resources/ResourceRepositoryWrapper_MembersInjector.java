/*
 * Sets a ResourceRepositoryWrapper's two lateinit properties from their providers whenever
 * injectMembers runs: the repository first, then the dispatchers.
 */
package de.rendavia.mticket.services.resources;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class ResourceRepositoryWrapper_MembersInjector implements MembersInjector<ResourceRepositoryWrapper> {
  private final Provider<ResourceRepository> resourceRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  /**
   * Holds providers, not values, so nothing is created before injection.
   */
  public ResourceRepositoryWrapper_MembersInjector(Provider<ResourceRepository> resourceRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.resourceRepositoryProvider = resourceRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<ResourceRepositoryWrapper> create(Provider<ResourceRepository> resourceRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new ResourceRepositoryWrapper_MembersInjector(resourceRepositoryProvider, coDispatchersProvider);
  }

  @Override
  public void injectMembers(ResourceRepositoryWrapper instance) {
    // Before both calls have run, Kotlin code reading the missing property throws
    // UninitializedPropertyAccessException.
    injectResourceRepository(instance, resourceRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  public static void injectResourceRepository(ResourceRepositoryWrapper instance, ResourceRepository resourceRepository) {
    // Writes the field directly; Kotlin exposes a lateinit property's backing field with the
    // setter's visibility, public here, so Java can assign it.
    instance.resourceRepository = resourceRepository;
  }

  public static void injectCoDispatchers(ResourceRepositoryWrapper instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
