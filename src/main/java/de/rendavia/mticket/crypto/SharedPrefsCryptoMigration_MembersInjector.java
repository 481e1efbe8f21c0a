package de.rendavia.mticket.crypto;

import dagger.MembersInjector;

import android.content.SharedPreferences;

import javax.inject.Provider;

public final class SharedPrefsCryptoMigration_MembersInjector implements MembersInjector<SharedPrefsCryptoMigration> {
  private final Provider<SharedPreferences> encryptedSharedPreferencesProvider;

  public SharedPrefsCryptoMigration_MembersInjector(Provider<SharedPreferences> encryptedSharedPreferencesProvider) {
    this.encryptedSharedPreferencesProvider = encryptedSharedPreferencesProvider;
  }

  public static MembersInjector<SharedPrefsCryptoMigration> create(Provider<SharedPreferences> encryptedSharedPreferencesProvider) {
    return new SharedPrefsCryptoMigration_MembersInjector(encryptedSharedPreferencesProvider);
  }

  @Override
  public void injectMembers(SharedPrefsCryptoMigration instance) {
    injectEncryptedSharedPreferences(instance, encryptedSharedPreferencesProvider.get());
  }

  public static void injectEncryptedSharedPreferences(SharedPrefsCryptoMigration instance, SharedPreferences encryptedSharedPreferences) {
    instance.encryptedSharedPreferences = encryptedSharedPreferences;
  }
}
