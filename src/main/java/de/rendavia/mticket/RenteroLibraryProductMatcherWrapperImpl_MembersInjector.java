/*
 * Fills the two fields of a RenteroLibraryProductMatcherWrapperImpl, the product matcher and the
 * coroutine dispatchers, from Dagger providers. injectMembers asks each provider for a value on
 * every call and hands it to a static setter. The setters assign the fields directly, so those
 * fields cannot be private. The static setters also let a component set one field without building
 * an injector.
 */
package de.rendavia.mticket;

import dagger.MembersInjector;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class RenteroLibraryProductMatcherWrapperImpl_MembersInjector implements MembersInjector<RenteroLibraryProductMatcherWrapperImpl> {
  private final Provider<RenteroLibraryProductMatcher> renteroLibraryProductMatcherProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public RenteroLibraryProductMatcherWrapperImpl_MembersInjector(Provider<RenteroLibraryProductMatcher> renteroLibraryProductMatcherProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.renteroLibraryProductMatcherProvider = renteroLibraryProductMatcherProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<RenteroLibraryProductMatcherWrapperImpl> create(Provider<RenteroLibraryProductMatcher> renteroLibraryProductMatcherProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new RenteroLibraryProductMatcherWrapperImpl_MembersInjector(renteroLibraryProductMatcherProvider, coDispatchersProvider);
  }

  @Override
  public void injectMembers(RenteroLibraryProductMatcherWrapperImpl instance) {
    // The matcher is set before the dispatchers, but neither setter reads the other field, so the
    // order carries no rule.
    injectRenteroLibraryProductMatcher(instance, renteroLibraryProductMatcherProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  /**
   * Overwrites any value the field held before.
   */
  public static void injectRenteroLibraryProductMatcher(RenteroLibraryProductMatcherWrapperImpl instance, RenteroLibraryProductMatcher renteroLibraryProductMatcher) {
    instance.renteroLibraryProductMatcher = renteroLibraryProductMatcher;
  }

  public static void injectCoDispatchers(RenteroLibraryProductMatcherWrapperImpl instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
