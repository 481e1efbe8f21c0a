/*
 * Builds a ResourceRepositoryImpl from the DAO provider's current value on each get(); newInstance
 * does the same from a DAO passed in directly.
 */
package de.rendavia.mticket.services.resources;

import dagger.internal.Factory;

import de.rendavia.mticket.peer.resource.ResourceDao;

import javax.inject.Provider;

/**
 * Dagger factory of ResourceRepositoryImpl, written as dagger-compiler writes it.
 */
public final class ResourceRepositoryImpl_Factory implements Factory<ResourceRepositoryImpl> {
  private final Provider<ResourceDao> resourceDaoProvider;

  public ResourceRepositoryImpl_Factory(Provider<ResourceDao> resourceDaoProvider) {
    this.resourceDaoProvider = resourceDaoProvider;
  }

  @Override
  public ResourceRepositoryImpl get() {
    // Returns a new repository on every call; keeping one instance is left to whoever holds this
    // factory.
    return newInstance(resourceDaoProvider.get());
  }

  /**
   * create only wraps the provider.
   */
  public static ResourceRepositoryImpl_Factory create(Provider<ResourceDao> resourceDaoProvider) {
    return new ResourceRepositoryImpl_Factory(resourceDaoProvider);
  }

  public static ResourceRepositoryImpl newInstance(ResourceDao resourceDao) {
    return new ResourceRepositoryImpl(resourceDao);
  }
}
