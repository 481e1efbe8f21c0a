/*
 * A Dagger factory that obtains the SharedPreferences binding by calling the module's provider
 * method with a Context taken from its provider.
 */
package de.rendavia.mticket.sharedprefs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import android.content.SharedPreferences;
import javax.inject.Provider;

/**
 * Dagger factory of SharedPrefsModule.provideSharedPreferences, written as dagger-compiler writes it.
 */
public final class SharedPrefsModule_ProvideSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final SharedPrefsModule module;
  private final Provider<Context> contextProvider;

  public SharedPrefsModule_ProvideSharedPreferencesFactory(SharedPrefsModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    // Each call invokes the module method again. That method goes through SharedPrefs.getInstance,
    // which returns Android's cached object for the file.
    return provideSharedPreferences(module, contextProvider.get());
  }

  public static SharedPrefsModule_ProvideSharedPreferencesFactory create(SharedPrefsModule module, Provider<Context> contextProvider) {
    return new SharedPrefsModule_ProvideSharedPreferencesFactory(module, contextProvider);
  }

  public static SharedPreferences provideSharedPreferences(SharedPrefsModule instance, Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideSharedPreferences(context));
  }
}
