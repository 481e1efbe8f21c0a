/*
 * Dagger factory for HtaccessHeaderUseCaseImpl. get takes a repository from the provider on each
 * call and passes it to newInstance, so every call yields a new use case. The static create and
 * newInstance methods build the factory or an instance directly.
 */
package de.rendavia.mticket.model.manifest;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HtaccessHeaderUseCaseImpl_Factory implements Factory<HtaccessHeaderUseCaseImpl> {
  private final Provider<HtaccessRepository> repositoryProvider;

  public HtaccessHeaderUseCaseImpl_Factory(Provider<HtaccessRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public HtaccessHeaderUseCaseImpl get() {
    return newInstance(repositoryProvider.get());
  }

  public static HtaccessHeaderUseCaseImpl_Factory create(Provider<HtaccessRepository> repositoryProvider) {
    return new HtaccessHeaderUseCaseImpl_Factory(repositoryProvider);
  }

  public static HtaccessHeaderUseCaseImpl newInstance(HtaccessRepository repository) {
    return new HtaccessHeaderUseCaseImpl(repository);
  }
}
