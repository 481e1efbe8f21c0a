/*
 * Sets three injected fields of an existing ResourceWorker from their providers: the resource
 * repository, the resource request handler and the download use case. injectMembers asks each
 * provider once per call and writes the values through static setters. Those setters also accept
 * single values without providers.
 */
package de.rendavia.mticket.services.resources;

import dagger.MembersInjector;

import de.rendavia.mobileservice.resource.ResourceRequestHandler;

import javax.inject.Provider;

public final class ResourceWorker_MembersInjector implements MembersInjector<ResourceWorker> {
  private final Provider<ResourceRepository> resourceRepositoryProvider;

  private final Provider<ResourceRequestHandler> resourceRequestHandlerProvider;

  private final Provider<ResourceDownloadUseCase> resourceDownloadUseCaseProvider;

  /**
   * Stores the providers only; nothing is created until injectMembers.
   */
  public ResourceWorker_MembersInjector(Provider<ResourceRepository> resourceRepositoryProvider, Provider<ResourceRequestHandler> resourceRequestHandlerProvider, Provider<ResourceDownloadUseCase> resourceDownloadUseCaseProvider) {
    this.resourceRepositoryProvider = resourceRepositoryProvider;
    this.resourceRequestHandlerProvider = resourceRequestHandlerProvider;
    this.resourceDownloadUseCaseProvider = resourceDownloadUseCaseProvider;
  }

  public static MembersInjector<ResourceWorker> create(Provider<ResourceRepository> resourceRepositoryProvider, Provider<ResourceRequestHandler> resourceRequestHandlerProvider, Provider<ResourceDownloadUseCase> resourceDownloadUseCaseProvider) {
    return new ResourceWorker_MembersInjector(resourceRepositoryProvider, resourceRequestHandlerProvider, resourceDownloadUseCaseProvider);
  }

  @Override
  public void injectMembers(ResourceWorker instance) {
    // Values are fetched in field order; if one provider throws, the fields before it are already
    // set.
    injectResourceRepository(instance, resourceRepositoryProvider.get());
    injectResourceRequestHandler(instance, resourceRequestHandlerProvider.get());
    injectResourceDownloadUseCase(instance, resourceDownloadUseCaseProvider.get());
  }

  public static void injectResourceRepository(ResourceWorker instance, ResourceRepository resourceRepository) {
    // Uses direct field assignment, so ResourceWorker has to keep these fields non-private and
    // reachable from this package.
    instance.resourceRepository = resourceRepository;
  }

  public static void injectResourceRequestHandler(ResourceWorker instance, ResourceRequestHandler resourceRequestHandler) {
    instance.resourceRequestHandler = resourceRequestHandler;
  }

  public static void injectResourceDownloadUseCase(ResourceWorker instance, ResourceDownloadUseCase resourceDownloadUseCase) {
    // After this last call, all three fields hold provider values.
    instance.resourceDownloadUseCase = resourceDownloadUseCase;
  }
}
