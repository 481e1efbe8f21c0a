/*
 * Builds SubscriptionViewModel instances for dependency injection from two providers, one for the
 * subscription list use case and one for the cancel use case. Each get() asks both providers for a
 * value and passes them, in constructor order, to newInstance. Whether the use cases are shared
 * between view models depends on the providers handed to create or the constructor.
 */
package de.rendavia.mobility.subscription.ui;

import dagger.internal.Factory;

import de.rendavia.mobility.subscription.api.CancelSubscriptionUseCase;
import de.rendavia.mobility.subscription.api.GetSubscriptionsUseCase;

import javax.inject.Provider;

public final class SubscriptionViewModel_Factory implements Factory<SubscriptionViewModel> {
  private final Provider<GetSubscriptionsUseCase> getSubscriptionsUseCaseProvider;

  private final Provider<CancelSubscriptionUseCase> cancelSubscriptionUseCaseProvider;

  public SubscriptionViewModel_Factory(Provider<GetSubscriptionsUseCase> getSubscriptionsUseCaseProvider,
      Provider<CancelSubscriptionUseCase> cancelSubscriptionUseCaseProvider) {
    this.getSubscriptionsUseCaseProvider = getSubscriptionsUseCaseProvider;
    this.cancelSubscriptionUseCaseProvider = cancelSubscriptionUseCaseProvider;
  }

  @Override
  public SubscriptionViewModel get() {
    // Nothing is cached here, so every call yields a new view model built from fresh provider
    // lookups.
    return newInstance(getSubscriptionsUseCaseProvider.get(), cancelSubscriptionUseCaseProvider.get());
  }

  public static SubscriptionViewModel_Factory create(
      Provider<GetSubscriptionsUseCase> getSubscriptionsUseCaseProvider,
      Provider<CancelSubscriptionUseCase> cancelSubscriptionUseCaseProvider) {
    return new SubscriptionViewModel_Factory(getSubscriptionsUseCaseProvider, cancelSubscriptionUseCaseProvider);
  }

  /**
   * get() goes through this method, and callers that already hold both use cases can call it
   * directly without providers.
   */
  public static SubscriptionViewModel newInstance(GetSubscriptionsUseCase getSubscriptionsUseCase,
      CancelSubscriptionUseCase cancelSubscriptionUseCase) {
    return new SubscriptionViewModel(getSubscriptionsUseCase, cancelSubscriptionUseCase);
  }
}
