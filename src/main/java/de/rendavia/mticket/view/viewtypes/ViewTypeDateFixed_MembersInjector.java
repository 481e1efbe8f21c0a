/*
 * Sets the two injected fields of a ViewTypeDateFixed from Dagger providers. A component either
 * calls injectMembers, which fetches an instance from each provider, or uses the static inject
 * methods to set one field with an instance it already holds.
 */
package de.rendavia.mticket.view.viewtypes;

import dagger.MembersInjector;

import de.rendavia.mticket.buyticket.semester.SemesterRepository;
import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

public final class ViewTypeDateFixed_MembersInjector implements MembersInjector<ViewTypeDateFixed> {
  private final Provider<SemesterRepository> semesterRepositoryProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public ViewTypeDateFixed_MembersInjector(Provider<SemesterRepository> semesterRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.semesterRepositoryProvider = semesterRepositoryProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  public static MembersInjector<ViewTypeDateFixed> create(Provider<SemesterRepository> semesterRepositoryProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new ViewTypeDateFixed_MembersInjector(semesterRepositoryProvider, coDispatchersProvider);
  }

  @Override
  public void injectMembers(ViewTypeDateFixed instance) {
    // The providers are asked again on every call, so whether instances are shared depends on how
    // the providers are scoped.
    injectSemesterRepository(instance, semesterRepositoryProvider.get());
    injectCoDispatchers(instance, coDispatchersProvider.get());
  }

  public static void injectSemesterRepository(ViewTypeDateFixed instance, SemesterRepository semesterRepository) {
    // Writes the field directly, so the field must be visible in this package rather than private.
    instance.semesterRepository = semesterRepository;
  }

  public static void injectCoDispatchers(ViewTypeDateFixed instance, CoDispatchers coDispatchers) {
    instance.coDispatchers = coDispatchers;
  }
}
