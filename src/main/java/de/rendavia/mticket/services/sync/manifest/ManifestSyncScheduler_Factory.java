/*
 * Builds a ManifestSyncScheduler from the context provider's value on each get(). The scheduler
 * keeps that context to schedule the manifest sync and to look up the app language.
 */
package de.rendavia.mticket.services.sync.manifest;

import dagger.internal.Factory;

import android.content.Context;

import javax.inject.Provider;

/**
 * Dagger factory of ManifestSyncScheduler, written as dagger-compiler writes it.
 */
public final class ManifestSyncScheduler_Factory implements Factory<ManifestSyncScheduler> {
  private final Provider<Context> contextProvider;

  public ManifestSyncScheduler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ManifestSyncScheduler get() {
    // Returns a new scheduler per call, as the scheduler holds nothing but the context.
    return newInstance(contextProvider.get());
  }

  public static ManifestSyncScheduler_Factory create(Provider<Context> contextProvider) {
    return new ManifestSyncScheduler_Factory(contextProvider);
  }

  public static ManifestSyncScheduler newInstance(Context context) {
    return new ManifestSyncScheduler(context);
  }
}
