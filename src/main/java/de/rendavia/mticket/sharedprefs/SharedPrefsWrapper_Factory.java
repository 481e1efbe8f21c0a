/*
 * Builds SharedPrefsWrapper instances for Dagger from a SharedPreferences provider and a
 * CoDispatchers provider.
 */
package de.rendavia.mticket.sharedprefs;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import de.rendavia.mticket.utils.CoDispatchers;

import javax.inject.Provider;

/**
 * Dagger factory of SharedPrefsWrapper, written as dagger-compiler writes it.
 */
public final class SharedPrefsWrapper_Factory implements Factory<SharedPrefsWrapper> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<CoDispatchers> coDispatchersProvider;

  public SharedPrefsWrapper_Factory(Provider<SharedPreferences> sharedPreferencesProvider, Provider<CoDispatchers> coDispatchersProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.coDispatchersProvider = coDispatchersProvider;
  }

  /**
   * Each call creates a new wrapper and reads both providers again, because nothing is cached
   * here.
   */
  @Override
  public SharedPrefsWrapper get() {
    return newInstance(sharedPreferencesProvider.get(), coDispatchersProvider.get());
  }

  public static SharedPrefsWrapper_Factory create(Provider<SharedPreferences> sharedPreferencesProvider, Provider<CoDispatchers> coDispatchersProvider) {
    return new SharedPrefsWrapper_Factory(sharedPreferencesProvider, coDispatchersProvider);
  }

  /**
   * This static path skips the providers and takes its arguments in the SharedPrefsWrapper
   * constructor's order. The two types differ, so a swapped call fails to compile.
   */
  public static SharedPrefsWrapper newInstance(SharedPreferences sharedPreferences, CoDispatchers coDispatchers) {
    return new SharedPrefsWrapper(sharedPreferences, coDispatchers);
  }
}
