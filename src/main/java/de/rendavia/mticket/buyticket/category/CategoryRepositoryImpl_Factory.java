/*
 * Builds CategoryRepositoryImpl for Dagger from five providers, one for each constructor argument.
 * The providers are kept unresolved until get(), so each get() asks every provider again and
 * constructs a new repository. Whether the dependencies themselves are shared depends on how each
 * provider is bound. create is the static way to wire the providers, and newInstance constructs
 * directly from values that are already available.
 */
package de.rendavia.mticket.buyticket.category;

import dagger.internal.Factory;

import android.content.SharedPreferences;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncScheduler;
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper;
import de.rendavia.mticket.utils.CoDispatchers;
import kotlinx.serialization.json.Json;

import javax.inject.Provider;

/**
 * Dagger factory of CategoryRepositoryImpl, written as dagger-compiler writes it.
 */
public final class CategoryRepositoryImpl_Factory implements Factory<CategoryRepositoryImpl> {
  /**
   * Each field holds the provider for the constructor parameter of the same name.
   */
  private final Provider<SharedPrefsWrapper> sharedPrefsProvider;
  private final Provider<CoDispatchers> coDispatchersProvider;
  private final Provider<Json> jsonProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<ManifestSyncScheduler> manifestSyncSchedulerProvider;

  public CategoryRepositoryImpl_Factory(Provider<SharedPrefsWrapper> sharedPrefsProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<Json> jsonProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<ManifestSyncScheduler> manifestSyncSchedulerProvider) {
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.coDispatchersProvider = coDispatchersProvider;
    this.jsonProvider = jsonProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.manifestSyncSchedulerProvider = manifestSyncSchedulerProvider;
  }

  @Override
  public CategoryRepositoryImpl get() {
    // The providers are resolved in the constructor's parameter order: prefs wrapper, dispatchers,
    // Json, SharedPreferences, sync scheduler.
    return newInstance(sharedPrefsProvider.get(), coDispatchersProvider.get(), jsonProvider.get(), sharedPreferencesProvider.get(), manifestSyncSchedulerProvider.get());
  }

  public static CategoryRepositoryImpl_Factory create(Provider<SharedPrefsWrapper> sharedPrefsProvider, Provider<CoDispatchers> coDispatchersProvider, Provider<Json> jsonProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<ManifestSyncScheduler> manifestSyncSchedulerProvider) {
    // This only stores the providers; nothing is resolved until get() is called.
    return new CategoryRepositoryImpl_Factory(sharedPrefsProvider, coDispatchersProvider, jsonProvider, sharedPreferencesProvider, manifestSyncSchedulerProvider);
  }

  public static CategoryRepositoryImpl newInstance(SharedPrefsWrapper sharedPrefs, CoDispatchers coDispatchers, Json json, SharedPreferences sharedPreferences, ManifestSyncScheduler manifestSyncScheduler) {
    // Skips the providers, for callers that already hold the five dependencies.
    return new CategoryRepositoryImpl(sharedPrefs, coDispatchers, json, sharedPreferences, manifestSyncScheduler);
  }
}
