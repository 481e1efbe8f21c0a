/*
 * Fills the two fields of a RenteroLibraryProductPresetMatcherWrapperImpl, the preset matcher and
 * the coroutine dispatchers, from Dagger providers. injectMembers asks each provider for a value
 * on every call and passes it to a static setter. The setters assign the fields directly, so the
 * wrapper's fields must be visible within the package. A component can also call one setter on its
 * own.
 */
package de.rendavia.mticket;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class RenteroLibraryProductPresetMatcherWrapperImpl_MembersInjector implements MembersInjector<RenteroLibraryProductPresetMatcherWrapperImpl> {
  private final Provider<RenteroLibraryProductPresetMatcher> productPresetMatcherProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public RenteroLibraryProductPresetMatcherWrapperImpl_MembersInjector(Provider<RenteroLibraryProductPresetMatcher> productPresetMatcherProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.productPresetMatcherProvider = productPresetMatcherProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<RenteroLibraryProductPresetMatcherWrapperImpl> create(Provider<RenteroLibraryProductPresetMatcher> productPresetMatcherProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new RenteroLibraryProductPresetMatcherWrapperImpl_MembersInjector(productPresetMatcherProvider, coDispatchersProvider);
  }

  @Override
  public void injectMembers(RenteroLibraryProductPresetMatcherWrapperImpl instance) {
    // The matcher is set before the dispatchers; neither setter depends on the other.
    injectProductPresetMatcher(instance, productPresetMatcherProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  public static void injectProductPresetMatcher(RenteroLibraryProductPresetMatcherWrapperImpl instance, RenteroLibraryProductPresetMatcher productPresetMatcher) {
    // Replaces whatever matcher the field held before.
    instance.productPresetMatcher = productPresetMatcher;
  }

  public static void injectCoDispatchers(RenteroLibraryProductPresetMatcherWrapperImpl instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
